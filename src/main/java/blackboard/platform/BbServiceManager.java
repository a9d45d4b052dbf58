package blackboard.platform;

import blackboard.base.InitializationException;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.db.JdbcService;
import blackboard.platform.db.JdbcServiceFactory;
import blackboard.platform.filesystem.FileSystemService;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocaleManager;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.persistence.PersistenceService;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.platform.plugin.PlugInManager;
import blackboard.platform.plugin.PlugInManagerFactory;
import blackboard.platform.service.ServiceManager;
import blackboard.platform.servlet.processing.LongRunningTaskThreadPoolService;
import blackboard.platform.servlet.processing.LongRunningTaskThreadPoolServiceFactory;
import blackboard.platform.session.BbSessionManagerService;
import blackboard.platform.session.BbSessionManagerServiceFactory;
import blackboard.platform.vxi.service.VirtualInstallationManager;
import blackboard.platform.vxi.service.VirtualInstallationManagerFactory;

import java.io.File;
import java.util.Properties;

/**
 * BbServiceManager is used to santify check services and start. Services which must be started
 * include services configured through some means other that just via a bean with an init method -
 * particularly things which must be configured through blackboard manager.
 * 
 * @see ServiceManager#isServiceInitialized(String)
 */
@PublicAPI
public class BbServiceManager
{

  /**
   * Lifecycle phases reported by getState(). The declared order follows the phases in their usual
   * sequence, so code that compares ordinal() depends on keeping this order.
   */
  public enum State {
    /**
     * The blackboard core system is being initialized for the first time or being reset (i.e. in
     * testing), in which case all of the core platform services are initialized with their
     * configuration properties.
     */
    INITIALIZING,
    /** Cycling from INITIALIZING to AVAILABLE for the first time. */
    STARTING,
    /**
     * At this state we have a fully initialized (i.e. post INITIALIZING), operational core Bb
     * system, we are ready to handle requests.
     */
    AVAILABLE,
    /** The system is about to go into STOPPING. */
    PRE_STOPPING,
    /**
     * The blackboard system is shutting down, or is about to deactivate the core system, in which
     * case pooled file handles, JDBC connections, etc are freed.
     */
    STOPPING;
  }


  /**
   * Delegates to the shared ServiceManager. This class holds no state of its own, and every static
   * method here forwards to that single instance.
   */
  public static boolean isServiceInitialized(String serviceName)
  {
    return getServiceManager().isServiceInitialized(serviceName);
  }

  /**
   * Returns the phase held by the shared ServiceManager. This facade neither caches nor changes
   * it.
   */
  public static State getState()
  {
    return getServiceManager().getState();
  }

  /**
   * System properties must be used when calling this method - if you have an explicity file path
   * use the init method that take the blackboard installed directory instead.
   * 
   * @throws InitializationException
   */
  public static void initFromSystemProps() throws InitializationException
  {
    // Takes its configuration from system properties rather than from a path given by the caller.
    getServiceManager().initFromSystemProps();
  }

  /**
   * NOTE: This method is for internal platform use only. The system properties methods are
   * preferable for use with this method (i.e. initFromSystemProps method).
   * 
   * @throws InitializationException
   */
  public static void init(final String serviceConfigFilePath) throws InitializationException
  {
    // Passes the path through unchanged. The overloads that omit validateReleaseLevel leave that
    // choice to ServiceManager.
    getServiceManager().init(serviceConfigFilePath);
  }

  /**
   * NOTE: This method is mostly for internal platform use only. The system properties methods
   * preferable for use with this method (i.e. initFromSystemProps method).
   * 
   * @param serviceConfigFilePath
   * @param validateReleaseLevel
   *          if true do release level check
   * @throws InitializationException
   */
  public static void init(final String serviceConfigFilePath, final boolean validateReleaseLevel)
      throws InitializationException
  {
    // validateReleaseLevel is passed through unchanged. The other overloads let ServiceManager
    // choose its value.
    getServiceManager().init(serviceConfigFilePath, validateReleaseLevel);
  }

  /**
   * NOTE: This method is for internal platform use only. The system properties methods are
   * preferable for use with the properties-less methods (i.e. initFromSystemProps method).
   * 
   * @param serviceConfigFilePath
   * @param configProp
   *          properties used to override ManagerInit's service config
   * @throws InitializationException
   */
  public static void init(final String serviceConfigFilePath, final Properties configProp,
      final boolean validateReleaseLevel) throws InitializationException
  {
    // configProp overrides values from the service config file. A null value is handled by
    // ServiceManager, not here.
    getServiceManager().init(serviceConfigFilePath, configProp, validateReleaseLevel);
  }

  /**
   * NOTE: This method is for internal platform use only. The system properties methods are
   * preferable for use with the properties-less methods (i.e. initFromSystemProps method).
   * 
   * @param serviceConfigFilePath
   * @param configProp
   *          properties used to override ManagerInit's service config
   * @throws InitializationException
   */
  public static void init(final String serviceConfigFilePath, final Properties configProp)
      throws InitializationException
  {
    // This overload omits validateReleaseLevel, so ServiceManager picks the default.
    getServiceManager().init(serviceConfigFilePath, configProp);
  }

  /**
   * NOTE: This method is for internal platform use only. The system properties methods are
   * preferable for use with the properties-less methods (i.e. initFromSystemProps method).
   * Release level validation is enabled.
   * 
   * @param blackboardRootDir
   * @param configProp
   *          properties used to override ManagerInit's service config
   * @throws InitializationException
   */
  public static void init(final File blackboardRootDir, final Properties configProp)
      throws InitializationException
  {
    // This overload always validates the release level, because it passes true.
    init(blackboardRootDir, configProp, true);
  }

  /**
   * This overload takes the install root directory instead of a config file path. Use it when the
   * caller knows the root directory.
   */
  public static void init(final File blackboardRootDir, final Properties configProp,
      boolean validateReleaseLevel) throws InitializationException
  {
    getServiceManager().init(blackboardRootDir, configProp, validateReleaseLevel);
  }

  /**
   * Lookup a service by its interface and return the service object.
   * 
   * @param serviceInterface
   *          the interface
   * @return the service object
   * @throws BbServiceException
   * @throws InitializationException
   *           thrown if this method is called before the core services are initialized.
   */
  public static CorePlatformService lookupService(Class<?> serviceInterface)
      throws BbServiceException, InitializationException
  {
    // This lookup can throw the checked InitializationException before startup. Use
    // safeLookupService when a runtime exception is wanted instead.
    return getServiceManager().lookupService(serviceInterface);
  }

  /**
   * Lookup a service by its interface and return the service object.
   * 
   * @param serviceInterfaceName
   *          the interface
   * @return the service object
   * @throws BbServiceException
   * @throws InitializationException
   */
  public static CorePlatformService lookupService(String serviceInterfaceName)
      throws BbServiceException, InitializationException
  {
    // This is the same lookup keyed by interface name. It has the same checked exceptions as the
    // Class overload.
    return getServiceManager().lookupService(serviceInterfaceName);
  }


  /******************** Lookup Methods for Core Platform Services **********************/
  /**
   * @deprecated These lookups are retained for legacy and backwards compatibilyt reasons. New code
   *             should lookup services using via
   *             {@link #lookupService(Class)} instead.
   */
  @Deprecated
  public static LicenseManager getLicenseManager()
  {
    // This is the only deprecated getter that goes through ServiceManager. The others call their
    // own factory directly.
    return getServiceManager().getLicenseManager();
  }

  /**
   * @deprecated These lookups are retained for legacy and backwards compatibilyt reasons. New code
   *             should lookup services using via
   *             {@link #lookupService(Class)} instead.
   */
  @Deprecated
  public static ConfigurationService getConfigurationService() throws RuntimeBbServiceException
  {
    // Bypasses ServiceManager and calls the factory directly. Failures show up as
    // RuntimeBbServiceException.
    return ConfigurationServiceFactory.getInstance();
  }

  /**
   * @deprecated These lookups are retained for legacy and backwards compatibilyt reasons. New code
   *             should lookup services using via
   *             {@link #lookupService(Class)} instead.
   */
  @Deprecated
  public static BbSessionManagerService getSessionManagerService() throws RuntimeBbServiceException
  {
    // Uses the factory directly, in the same way as the other deprecated getters.
    return BbSessionManagerServiceFactory.getInstance();
  }

  /**
   * @deprecated These lookups are retained for legacy and backwards compatibilyt reasons. New code
   *             should lookup services using via
   *             {@link #lookupService(Class)} instead.
   */
  @Deprecated
  public static LongRunningTaskThreadPoolService getLongRunningTaskThreadPoolService()
      throws RuntimeBbServiceException
  {
    // Uses the factory directly, in the same way as the other deprecated getters.
    return LongRunningTaskThreadPoolServiceFactory.getInstance();
  }

  /**
   * @deprecated These lookups are retained for legacy and backwards compatibilyt reasons. New code
   *             should lookup services using via
   *             {@link #lookupService(Class)} instead.
   */
  @Deprecated
  public static JdbcService getJdbcService() throws RuntimeBbServiceException
  {
    // Uses the factory directly, in the same way as the other deprecated getters.
    return JdbcServiceFactory.getInstance();
  }

  /**
   * @deprecated These lookups are retained for legacy and backwards compatibilyt reasons. New code
   *             should lookup services using via
   *             {@link #lookupService(Class)} instead.
   */
  @Deprecated
  public static PersistenceService getPersistenceService() throws RuntimeBbServiceException
  {
    // Uses the factory directly, in the same way as the other deprecated getters.
    return PersistenceServiceFactory.getInstance();
  }

  /**
   * @deprecated These lookups are retained for legacy and backwards compatibilyt reasons. New code
   *             should lookup services using via
   *             {@link #lookupService(Class)} instead.
   */
  @Deprecated
  public static LogService getLogService() throws RuntimeBbServiceException
  {
    // Uses the factory directly, in the same way as the other deprecated getters.
    return LogServiceFactory.getInstance();
  }

  /**
   * Returns the manager for localized defaults and formats.
   * 
   * @return the manager for localized defaults and formats
   * @throws RuntimeBbServiceException
   * @deprecated These lookups are retained for legacy and backwards compatibilyt reasons. New code
   *             should lookup services using via
   *             {@link #lookupService(Class)} instead.
   */
  @Deprecated
  public static LocaleManager getLocaleManager() throws RuntimeBbServiceException
  {
    // Uses the factory directly, in the same way as the other deprecated getters.
    return LocaleManagerFactory.getInstance();
  }

  /**
   * Returns the manager for bundles.
   * 
   * @return the manager for bundles
   * @throws RuntimeBbServiceException
   * @deprecated These lookups are retained for legacy and backwards compatibilyt reasons. New code
   *             should lookup services using via
   *             {@link #lookupService(Class)} instead.
   */
  @Deprecated
  public static BundleManager getBundleManager() throws RuntimeBbServiceException
  {
    // Uses the factory directly, in the same way as the other deprecated getters.
    return BundleManagerFactory.getInstance();
  }

  /**
   * Returns the manager for plugins.
   * 
   * @return The manager for plugins.
   * @throws RuntimeBbServiceException
   * @deprecated These lookups are retained for legacy and backwards compatibilyt reasons. New code
   *             should lookup services using via
   *             {@link #lookupService(Class)} instead.
   */
  @Deprecated
  public static PlugInManager getPluginManager() throws RuntimeBbServiceException
  {
    // Uses the factory directly, in the same way as the other deprecated getters.
    return PlugInManagerFactory.getInstance();
  }

  /**
   * Returns the file system service.
   * 
   * @return The file system service.
   * @throws RuntimeBbServiceException
   * @deprecated These lookups are retained for legacy and backwards compatibilyt reasons. New code
   *             should lookup services using via
   *             {@link #lookupService(Class)} instead.
   */
  @Deprecated
  public static FileSystemService getFileSystemService() throws RuntimeBbServiceException
  {
    // Uses the factory directly, in the same way as the other deprecated getters.
    return FileSystemServiceFactory.getInstance();
  }

  /**
   * @deprecated These lookups are retained for legacy and backwards compatibilyt reasons. New code
   *             should lookup services using via
   *             {@link #lookupService(Class)} instead.
   */
  @Deprecated
  public static ContextManager getContextManager() throws RuntimeBbServiceException
  {
    // Uses the factory directly, in the same way as the other deprecated getters.
    return ContextManagerFactory.getInstance();
  }

  /**
   * Returns the VirtualInstallationManager
   * 
   * @return the VirtualInstallationManager
   * @deprecated These lookups are retained for legacy and backwards compatibilyt reasons. New code
   *             should lookup services using via
   *             {@link #lookupService(Class)} instead.
   */
  @Deprecated
  public static VirtualInstallationManager getVirtualInstallationManager()
  {
    // This getter declares no checked or runtime exception, unlike the other deprecated getters.
    return VirtualInstallationManagerFactory.getInstance();
  }

  /********************* End of Core Services Lookups ********************/

  /**
   * Stops any long-running resources (i.e. JDBC connection pool and scheduler) managed by the
   * platform. This simply delegates all calls to {@link ServiceManager#shutdown()} method. See for
   * complete details.
   */
  public static void shutdown()
  {
    // Call prepareToShutdown first. That lets the system pass through PRE_STOPPING before
    // resources are released.
    getServiceManager().shutdown();
  }

  /**
   * Prepare for a shutdown of the core platform services. This simply delegates all calls to
   * {@link ServiceManager#prepareToShutdown()} method. See for complete details.
   */
  public static void prepareToShutdown()
  {
    // Runs before shutdown, and matches the PRE_STOPPING phase.
    getServiceManager().prepareToShutdown();
  }

  /**
   * Run any one time initialization code which must be done after the core services are
   * initialized, but before the system is fully up and about to handle requests. DO NOT call this
   * if you are not the platform. This simply delegates all calls to
   * {@link ServiceManager#systemReadyForRequests()} method. See for complete details.
   */
  public static void systemReadyForRequests()
  {
    // Call this once, after init and before requests are served.
    getServiceManager().systemReadyForRequests();
  }

  // ////////////////////////////////////////////////////////
  // Utility methods
  // ////////////////////////////////////////////////////////

  /**
   * This is a safer way to lookup a core service than the corresponding
   * BbServiceManager.lookup<MyService> method. In particular, if this method is called before the
   * BbServiceManager.init method is called, or before the core services are initialized, it will
   * throw a RuntimeBbServiceException instead of the more confusing NPE. If for some reason the
   * service is missing or tehre is another error it will throw a RuntimeBbServiceException.
   * 
   * @param serviceInterface
   *          the interface
   * @return the service object
   * @throws RuntimeBbServiceException
   */
  public static CorePlatformService safeLookupService(Class<?> serviceInterface)
      throws RuntimeBbServiceException
  {
    // Turns lookup failures, including a call made before init, into the unchecked
    // RuntimeBbServiceException.
    return getServiceManager().safeLookupService(serviceInterface);
  }

  /**
   * This is the name-keyed form of the safe lookup. Like the Class overload, it throws only
   * unchecked exceptions.
   */
  public static CorePlatformService safeLookupService(String serviceName)
      throws RuntimeBbServiceException
  {
    return getServiceManager().safeLookupService(serviceName);
  }

  /**
   * The factory is asked on every call, so this class never holds on to a stale manager instance.
   */
  private static ServiceManager getServiceManager()
  {
    return ServiceManager.Factory.getInstance();
  }

}
