package blackboard.platform;

import blackboard.base.InitializationException;
import blackboard.platform.config.ConfigurationService;

/**
 * CorePlatformService is an interface that provides life cycle methods for the core Blackboard
 * services. Services showing up in the Blackboard manager must implement this interface.
 * 
 * @see ServiceManager
 */
public interface CorePlatformService
{

  /**
   * Called once before the rest of the core services are initialized, in theory usually called by
   * the service manager at startup. Note that in some test scenarios init may be called more than
   * once, usually with different test properties, per service instance; and that in some cases the
   * actual init code may not be called again on an already initialized ServiceManager.
   * <p/>
   * It is important to note that the default service startup order is indeterminate among service
   * with the same init priority. If you have services A and B with the same init priority keep this
   * in mind - ideally two services who would be affected by initialization order dependencies
   * should not have the same init priority. If they do (for whatever legacy reason) but truly have
   * an initialization dependency on the other you have come to the wrong place... :)
   * <p/>
   * This method should be called once at initialization (i.e. java startup) - it should not be
   * called by services at runtime. Any config properties needed after init should be cached
   * internally.
   * 
   * @param config
   *          The properties used to configure this service.
   * @throws InitializationException
   * @throws BbServiceException
   */
  public default void serviceInit(ConfigurationService config)
      throws InitializationException, BbServiceException
  {
    //default implementation to maintain compatibility... 
  }

  /** @see #serviceInit(ConfigurationService) */
  Class<?> getServiceInterface();

  /**
   * See serviceInit(ConfigurationService) for details on when this is called. This mechanism,
   * unfortunately, provides no mechanism for catching critical initialization errors, such as a
   * missing table or view, during a service startup.
   */
  public default void serviceStartup() throws BbServiceException
  {
    // does nothing by default - do startup stuff in each service if needed
  }

  /**
   * Shutdown the specified (not necessarily initialized) service() if necessary. That is, if the
   * service is not running then call some types of *.stop() methods, etc as appropriate.
   * <p/>
   * This will be called if there is a shutdown of the system or if there is a subsequent
   * initialization. Note however that it will NOT be called in the middle of a faile
   * serviceInit(), hence if you have slots which are potentially initialized there it is wise to
   * NULL these within the serviceInit method itself.
   * 
   * @throws BbServiceException
   */
  public default void serviceShutdown()
      throws BbServiceException
  {
    // Do nothing as of now.
  }
}
