/*
 * Wraps a Jedis connection pool with an availability flag so callers can tell when Redis is down.
 * A connection failure in getResource, or a failed ping after a broken connection is returned,
 * marks Redis unavailable. While it is unavailable, each getResource or isAvailable call pings
 * again at most once per fallback interval and sets the flag back on success. withJedis combines
 * these steps: it borrows a connection, runs an operation and returns the connection either
 * normally or as broken.
 */
package blackboard.platform.redis.impl;

import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.redis.RedisRuntimeException;
import blackboard.util.StringUtil;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.exceptions.JedisConnectionException;

public class JedisPoolBonus extends JedisPool
{

  private static final String DEFAULT_AVAILABILITY_FALLBACK_MS = "5000";

  private final String _host;
  private final int _port;
  /**
   * Volatile so that threads see flag changes without taking the monitor on the fast path where
   * Redis is up.
   */
  private volatile boolean _redisAvailable = true;
  private final int _availabilityFallback;
  /**
   * Starts at 0, so the first availability check after a failure pings right away.
   */
  private Long _lastAvailabilityCheck = 0L;
  private Object _lastAvailabilityCheckMonitor = new Object();

  public JedisPoolBonus(final GenericObjectPoolConfig poolConfig, final String host, int port, int timeout)
  {
    this(poolConfig, host, port, timeout, null);
  }

  public JedisPoolBonus(final GenericObjectPoolConfig poolConfig, final String host, int port, int timeout, String password)
  {
    super(poolConfig, host, port, timeout, password);
    _host = host;
    _port = port;
    String availabilityFallback = ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.redis.connection.availability.fallback");
    if (StringUtil.isEmpty(availabilityFallback))
    {
      availabilityFallback = DEFAULT_AVAILABILITY_FALLBACK_MS;
    }
    // The value is in milliseconds; a non-numeric property makes construction throw
    // NumberFormatException.
    _availabilityFallback = Integer.valueOf(availabilityFallback);
  }

  public int getPort()
  {
    return _port;
  }

  public String getHost()
  {
    return _host;
  }

  /**
   * The availability check never blocks the call. Even when Redis is still marked down, a
   * connection is attempted, and a connection failure turns the flag off before it is rethrown.
   */
  @Override
  public Jedis getResource() throws JedisConnectionException
  {
    checkRedisAvailability();
    try
    {
      return getResourceInternal();
    } catch (JedisConnectionException e)
    {
      _redisAvailable = false;
      throw e;
    }
  }

  public boolean isAvailable()
  {
    checkRedisAvailability();
    return _redisAvailable;
  }

  /**
   * Records the attempt time before trying, so even a failed ping delays the next retry by the
   * full fallback interval. The connection is always closed, which hands it back to the pool.
   */
  public boolean ping()
  {
    _lastAvailabilityCheck = System.currentTimeMillis();
    Jedis jedis = null;
    try {
        jedis = getResourceInternal();
        return jedis.ping().equals("PONG");
    } catch (Exception ex) {
        return false;
    } finally {
      if (jedis != null) {
        jedis.close();
      }
    }
  }

  @Override
  public void returnBrokenResource(Jedis jedis)
  {
    if (jedis != null)
    {
      returnBrokenResourceObject(jedis);
    }
    // Double-checked: only one thread at a time pings, and a thread that waited on the monitor
    // skips the ping if another thread already turned the flag off.
    if (_redisAvailable) {
      synchronized (_lastAvailabilityCheckMonitor)
      {
        if (_redisAvailable) {
          if (!ping())
          {
            LogServiceFactory.getInstance().logError("REDIS: Broken connections have been returned to the pool and shard pings have failed. Disabling Redis operations");
            _redisAvailable = false;
            _lastAvailabilityCheck = System.currentTimeMillis();
          }
        }
      }
    }
  }

  /**
   * Double-checked under the monitor, so concurrent callers send at most one recovery ping per
   * interval.
   */
  private void checkRedisAvailability()
  {
    if (!_redisAvailable)
    {
      synchronized (_lastAvailabilityCheckMonitor)
      {
        if (!_redisAvailable)
        {
          if (shouldCheckAvailability())
          {
            if (ping())
            {
              LogServiceFactory.getInstance().logError("REDIS: Shard operations are succeeding. Enabling Redis operations");
              _redisAvailable = true;
            }
          }
        }
      }
    }
  }

  /**
   * Example with a fallback of 5000: after a failed ping at 10000, a call at 12000 gives 2000,
   * which is not greater, so no ping; a call at 15001 gives 5001, so it pings.
   */
  private boolean shouldCheckAvailability()
  {
    return System.currentTimeMillis() - _lastAvailabilityCheck > _availabilityFallback;
  }

  /**
   * Borrows from the parent pool through doPrivileged, so the borrow runs with this class's
   * permissions rather than the caller's. Any wrapped exception comes back as a connection
   * exception.
   */
  private Jedis getResourceInternal() throws JedisConnectionException
  {
    try
    {
      return AccessController.doPrivileged(new PrivilegedExceptionAction<Jedis>()
      {
        @Override
        public Jedis run()
        {
          return JedisPoolBonus.super.getResource();
        }
      });
    }
    catch (PrivilegedActionException e)
    {
      throw new JedisConnectionException(e);
    }
  }

  public interface JedisOperation<T>
  {
    T execute(Jedis jedis);
  }

  /**
   * Only JedisConnectionException counts as a broken connection and is wrapped in
   * RedisRuntimeException. Other exceptions from the operation pass through unchanged, and the
   * connection is closed normally.
   */
  public <T> T withJedis(JedisOperation<T> operation) throws RedisRuntimeException
  {
    Jedis jedis = null;
    boolean connectionBroken = false;
    try
    {
      jedis = getResource();
      return operation.execute(jedis);
    }
    catch (JedisConnectionException e)
    {
      connectionBroken = true;
      throw new RedisRuntimeException(e);
    }
    finally
    {
      if (connectionBroken)
      {
        // Reached with a null connection when getResource itself failed; returnBrokenResource then
        // skips the pool return but may still ping.
        returnBrokenResource(jedis);
      }
      else if (jedis != null)
      {
        jedis.close();
      }
    }
  }

}
