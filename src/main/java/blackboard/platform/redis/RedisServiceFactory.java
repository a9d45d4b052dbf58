/*
 * Holds the single process-wide RedisService and answers whether Redis is configured and
 * reachable.
 */
package blackboard.platform.redis;

import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.redis.impl.RedisServiceImpl;
import blackboard.util.StringUtil;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

public class RedisServiceFactory
{

  /**
   * The service is built and started on the first getInstance call, then reused. If startup
   * throws, no value is cached, so the next call builds and starts a fresh instance.
   */
  private static final Supplier<RedisService> SUPPLIER = Suppliers.memoize(
      new Supplier<RedisService>()
      {
        @Override
        public RedisService get()
        {
          RedisService service = new RedisServiceImpl();
          service.startup();
          return service;
        }
      }
  );

  public static final RedisService getInstance()
  {
    return SUPPLIER.get();
  }

  public static final boolean isServiceAvailable()
  {
    try
    {
      return getInstance().isAvailable();
    } catch (RedisRuntimeException e)
    {
      // Reachability problems are logged and reported as false rather than thrown to the caller.
      LogServiceFactory.getInstance().logError("Redis availability failure", e);
      return false;
    }
  }

  public static final boolean isServiceConfigured()
  {
    ConfigurationService configService = ConfigurationServiceFactory.getInstance();
    // Checks only that a hostname property is set. It never contacts Redis, so a configured server
    // may still be down.
    return StringUtil.notEmpty(configService.getBbProperty("bbconfig.redis.hostname"));
  }
}
