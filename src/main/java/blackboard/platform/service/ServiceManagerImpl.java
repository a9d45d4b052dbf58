/*
 * Starts a registry of platform services from properties and stops it again. The init overloads
 * resolve a Blackboard root directory and a merged Properties set. The main init then builds the
 * configuration service, the license manager and one wrapper per configured service key, checks
 * release compatibility, starts the services in init-level order and moves STATE from INITIALIZING
 * through STARTING to AVAILABLE. Wrappers live in a concurrent map keyed by interface name;
 * singletons are created and initialized when registered, while other services are built afresh on
 * each lookup. shutdown stops services in reverse start order and clears the registry so init can
 * run again.
 */
package blackboard.platform.service;

import blackboard.base.InitializationException;
import blackboard.platform.BbServiceException;
import blackboard.platform.BbServiceManager;
import blackboard.platform.CorePlatformService;
import blackboard.platform.LicenseManager;
import blackboard.platform.LicenseManagerFactory;
import blackboard.platform.RuntimeBbServiceException;
import blackboard.platform.SingletonService;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.log.Log;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.log.impl.SystemLogger;
import blackboard.platform.monitor.impl.MonitorSupport;
import blackboard.util.ExceptionUtil;
import blackboard.util.ExecutorUtil;
import blackboard.util.IOUtil;
import blackboard.util.PlatformUtil;
import blackboard.util.StringUtil;
import blackboard.xml.XmlUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The ServiceManagerImpl class handles initialization, startup, shutdown and service location.
 */
public class ServiceManagerImpl implements ServiceManager {
    /**
     * System property used to ignore exceptions when initializing service wrappers. Intended for use in isolated unit
     * tests that do not depend on services or independencies introduced by services.
     */
    public static final String SYSTEM_PROP_TO_IGNORE_SERVICE_INIT_ERRORS = "running.junit.isolated";

    /** Private constants. */
    private static final String CONFIG_SERVICE = "blackboard.service.impl.config";

    /** The release version override. */
    private static final String RELEASE_VERSION_OVERRIDE = "system.release.validation.override";

    /** The Constant EMBEDDED_CONFIG. */
    private static final String EMBEDDED_CONFIG = "config/service-config-embedded.properties";

    /** The Constant LICENSE_FILE. */
    private static final String LICENSE_FILE = "config/license/blackboard-license.xml";

    /** The Constant VERBOSE_LOGGING. */
    private static final String VERBOSE_LOGGING = "blackboard.service.general.verboseLogging";

    /**
     * JAXP and Xerces factory choices forced onto the whole JVM during init; nothing in shutdown
     * removes them, so they stay set afterwards.
     */
    private static final Map<String, String> OVERRIDE_SYSTEM_PROPERTIES;
    static {
        OVERRIDE_SYSTEM_PROPERTIES = new HashMap<String, String>();
        OVERRIDE_SYSTEM_PROPERTIES.put("javax.xml.parsers.DocumentBuilderFactory",
                "org.apache.xerces.jaxp.DocumentBuilderFactoryImpl");
        OVERRIDE_SYSTEM_PROPERTIES.put("javax.xml.transform.TransformerFactory",
                "org.apache.xalan.processor.TransformerFactoryImpl");
        OVERRIDE_SYSTEM_PROPERTIES.put("org.apache.xerces.xni.parser.XMLParserConfiguration",
                "org.apache.xerces.parsers.XIncludeAwareParserConfiguration");
    }

    /** Registered services, keyed by service interface name. */
    private final Map<String, ServiceImplWrapper> _services = new ConcurrentHashMap<>(16, 0.9f, 1);

    /** Whether verbose diagnostic logging is enabled. */
    private boolean _verboseLogging;
    /**
     * Taken from the config service wrapper in initConfigService and null until then, which
     * stopConfigService checks; initLicenseManager uses it to find the Blackboard directory.
     */
    private ConfigurationService _config;

    /** The _initialized. */
    private boolean _initialized = false;

    /**
     * Lifecycle state returned by getState: init sets STARTING before startServices and AVAILABLE
     * after it, prepareToShutdown sets PRE_STOPPING and shutdown sets STOPPING, which stays until
     * a later init reaches STARTING.
     */
    private BbServiceManager.State STATE = BbServiceManager.State.INITIALIZING;

    /**
     * Null until initLicenseManager runs during init; getLicenseManager returns it as is,
     * including null before init.
     */
    private LicenseManager _licenseManager;

    /**
     * Error output goes through this SystemLogger, so reporting here does not depend on the
     * LogService instance that stopLogService shuts down.
     */
    private final Log LOG = new SystemLogger();

    /** The _allow initialization. */
    private boolean _allowInitialization = true;

    /**
     * Service key to interface name, filled by startServices in start order; LinkedHashMap keeps
     * that order so stopServices can reverse it and signalServices can follow it. Null until
     * startServices runs.
     */
    private Map<String, String> _serviceNames;

    @Override
    public boolean isServiceInitialized(final String serviceName) {
        // True as soon as a wrapper is registered under this name, even before services are
        // started, and false again once shutdown clears the map.
        return _services.containsKey(serviceName);
    }

    @Override
    public BbServiceManager.State getState() {
        return STATE;
    }

    @Override
    public void initFromSystemProps() throws InitializationException {
        // When bbservices_config is unset, the null path makes readPropertiesFromFile return empty
        // Properties, and the later steps fall back to the classpath.
        final String configPath = System.getProperty("bbservices_config", null);
        init(configPath);
    }

    @Override
    public void init(final String serviceConfigFilePath) throws InitializationException {
        init(serviceConfigFilePath, true);
    }

    @Override
    public void init(final String serviceConfigFilePath, final boolean validateReleaseLevel) throws InitializationException {
        // Early exit so a repeated call does not reread the file; the binding check is the
        // synchronized one in the File-based init.
        if (_initialized) {
            return;
        }
        // A given but missing file fails here with FileNotFoundException, unlike the Properties
        // overload, which falls back to the classpath. An existing file is read again by
        // readPropertiesFromFileOrStream, with these same values laid over it.
        final Properties bbProps = readPropertiesFromFile(serviceConfigFilePath);
        init(serviceConfigFilePath, bbProps, validateReleaseLevel);
    }

    private Properties readPropertiesFromFile(final String serviceConfigFilePath) throws InitializationException {
        BufferedInputStream in = null;
        try {
            final Properties bbProps = new Properties();
            // An empty or null path yields empty Properties; only a non-empty path opens a stream.
            if (StringUtil.notEmpty(serviceConfigFilePath)) {
                in = new BufferedInputStream(new FileInputStream(serviceConfigFilePath));
                bbProps.load(in);
            }
            return bbProps;
        } catch (final IOException ioe) {
            throw new InitializationException("BbServiceManager init() failed: " + ioe.getMessage(), ioe);
        } finally {
            IOUtil.silentClose(in);
        }
    }

    @Override
    public void init(String serviceConfigFilePath, final Properties config) throws InitializationException {
        init(serviceConfigFilePath, config, true);
    }

    @Override
    public void init(final String serviceConfigFilePath, final Properties config, final boolean validateReleaseLevel)
            throws InitializationException {
        if (_initialized) {
            return;
        }
        // The root directory is resolved before the properties are read, so an unreadable config
        // file, or one outside a blackboard directory, fails init before anything is loaded.
        final File blackboardRootDir = getBbRootDir(serviceConfigFilePath);
        final Properties bbProps = readPropertiesFromFileOrStream(serviceConfigFilePath, config);
        init(blackboardRootDir, bbProps, validateReleaseLevel);
    }

    private Properties readPropertiesFromFileOrStream(final String serviceConfigFilePath, final Properties config)
            throws InitializationException {
        BufferedInputStream in = null;
        try {
            final Properties bbProps = new Properties();

            File serviceFile = null;
            if (StringUtil.notEmpty(serviceConfigFilePath)) {
                serviceFile = new File(serviceConfigFilePath);
            }

            // An existing file wins. Otherwise, including for a null, empty or missing path, the
            // embedded properties on the classpath are used. If those are absent too, the result
            // holds only the passed-in config.
            if (serviceFile != null && serviceFile.exists()) {
                in = new BufferedInputStream(new FileInputStream(serviceConfigFilePath));
            } else {
                final InputStream is = BbServiceManager.class.getClassLoader().getResourceAsStream(EMBEDDED_CONFIG);
                if (is != null) {
                    in = new BufferedInputStream(is);
                }
            }

            if (in != null) {
                bbProps.load(in);
            }
            // the passed-in config overrides the loaded properties
            bbProps.putAll(config);

            return bbProps;
        } catch (final IOException ioe) {
            throw new InitializationException("BbServiceManager init() failed: " + ioe.getMessage(), ioe);
        } finally {
            IOUtil.silentClose(in);
        }
    }

    @Override
    public void init(File blackboardRootDir, final Properties config) throws InitializationException {
        init(blackboardRootDir, config, true);
    }

    /**
     * initialize the services.
     */
    @Override
    public void init(final File blackboardRootDir, final Properties config, final boolean validateReleaseLevel)
            throws InitializationException {
        // Marks the manager initialized before any service exists, so the registerService and
        // lookupService calls made during startup do not re-enter initFromSystemProps. A second
        // call returns here without running the rest of this method.
        synchronized (this) {
            if (_initialized) {
                return;
            }
            // setInitialized throws while setAllowInitialization(false) is in effect; that happens
            // before the try block, so no shutdown runs for it and _initialized stays false.
            setInitialized(true);
        }
        // A shutdown earlier in this JVM stopped the monitors; they run again with the new services.
        MonitorSupport.restart();

        try {
            // Read first so every later logDiagnosticEvent in init honours it; only a
            // case-insensitive "true" enables it, and a missing property means false.
            _verboseLogging =
                    "true".equalsIgnoreCase(config.getProperty(VERBOSE_LOGGING, "false"));

            logDiagnosticEvent("ServiceManagerImpl: Starting service framework");
            // Logged before setOverrideSystemProperties changes them, so the log shows the values
            // as they were before the overrides.
            logSystemProperties();
            // Done before initServices because JAXP reads these properties when a factory is
            // requested, so XML factories created while services initialize get these classes.
            setOverrideSystemProperties();
            initServices(blackboardRootDir, config);

            // Runs after every service is registered, since VersionValidator looks up the context
            // manager through the service manager, and before any service is started.
            if (validateReleaseLevel && !XmlUtil.parseBoolean(config.getProperty(RELEASE_VERSION_OVERRIDE))) {
                new VersionValidator().validateReleaseLevelCompatibility();
            }

            // If startServices throws, the catch below runs shutdown, which replaces STARTING with
            // STOPPING.
            STATE = BbServiceManager.State.STARTING;
            startServices(config);

            STATE = BbServiceManager.State.AVAILABLE;
            logDiagnosticEvent("ServiceManagerImpl: Finished starting service framework");
        } catch (Throwable t) {
            try {
                LOG.logError("Exception during Service Initialization", t);
                // shutdown resets _initialized and clears the registry, so a later init can start
                // over from scratch.
                shutdown();
            } catch (Exception e) {
                // this will fail if the failure was in the configuration service creation. Don't
                // throw here as it will hide the "real" exception
            }
            // Checked before wrapping so the helper can rethrow a ThreadDeath; any throwable it
            // lets through, errors included, reaches the caller as an InitializationException with
            // the original as cause.
            ExceptionUtil.checkForThreadDeath(t);
            throw new InitializationException("Error initializing Blackboard services: " + t.getMessage(), t);
        }
    }

    private synchronized void setInitialized(final boolean initialized) throws InitializationException {
        // Guard for tests that call setAllowInitialization(false); the flag is read under the same
        // lock that setAllowInitialization uses.
        if (_allowInitialization == false) {
            throw new InitializationException("May not initialize service manager from within a test class constructor");
        }
        _initialized = initialized;
    }

    //
    // Initialization
    //

    private void initServices(final File blackboardRootDir, final Properties config)
            throws BbServiceException, InitializationException {
        // The config service is a special case which must be initialized early
        // and "out-of-band" because almost everything needs access to the
        // bbproperties during initialization.
        initConfigService(blackboardRootDir, config);

        // Must follow initConfigService because the license file is looked up under
        // _config.getBlackboardDir().
        initLicenseManager();

        // Keys come ordered by init level; startServices asks ServiceConfigUtil again with the
        // same config, so both passes walk the same order.
        final List<String> serviceKeys = new ServiceConfigUtil(config).getServiceKeysByInitLevel();
        for (final String serviceKey : serviceKeys) {
            doInitService(config, serviceKey);
        }
    }

    private void initConfigService(File blackboardRootDir, final Properties config)
            throws BbServiceException, InitializationException {
        logDiagnosticEvent("ServiceManagerImpl: Initializing config service");

        // A missing property gives null, so Class.forName throws inside the wrapper and init
        // aborts, unless the isolated-test system property is "true".
        final String configServiceImpl = config.getProperty(CONFIG_SERVICE);

        // Register the config service with the manager; it is used by all the
        // others
        registerService(ConfigurationService.class.getName(), configServiceImpl);
        final ServiceImplWrapper impl = _services.get(ConfigurationService.class.getName());
        if (impl == null) {
            throw new InitializationException("Internal error creating configuration service.");
        }
        // The configured class must implement ConfigurationService; the wrapper checks only
        // CorePlatformService, so any other class fails this cast, and init wraps the error.
        _config = (ConfigurationService) impl.getImplInstance();

        // Replaces serviceInit for the config service, which ServiceImplWrapper skips for
        // ConfigurationService classes; it receives the resolved root directory and the merged
        // properties.
        _config.configServiceInit(blackboardRootDir, config);
    }

    /**
     * Initialize the license manager. Called once in the framework initialization.
     *
     * @throws InitializationException
     *             the initialization exception
     */
    private void initLicenseManager() throws InitializationException {
        logDiagnosticEvent("ServiceManagerImpl: Initializing license service");
        // Example: with Blackboard directory /usr/local/blackboard, the file tried is
        // /usr/local/blackboard/config/license/blackboard-license.xml.
        final File licenseFile = new File(_config.getBlackboardDir(), LICENSE_FILE);
        if (licenseFile.exists()) {
            _licenseManager = LicenseManagerFactory.newInstance(licenseFile);
        } else {
            // fall back to the license bundled on the classpath
            final InputStream licenseStream = BbServiceManager.class.getClassLoader().getResourceAsStream(LICENSE_FILE);
            // The same relative path is tried as a classpath resource; getResourceAsStream gives
            // null when it is absent, and that null is passed on unchanged.
            _licenseManager = LicenseManagerFactory.newInstance(licenseStream, true);
        }
    }

    //
    // Startup
    //

    private void startServices(final Properties config) throws BbServiceException, InitializationException {
        // Iterate in the same order as initialization, or priority order, and
        // call startup on each service.
        // Save them in _serviceNames so they may be reverse iterated during
        // shutdown.

        _serviceNames = new LinkedHashMap<String, String>();

        // Each service is started before its key is recorded, so a start failure leaves it out of
        // _serviceNames, and the shutdown that follows sends Stop only to services started
        // earlier.
        final List<String> serviceKeys = new ServiceConfigUtil(config).getServiceKeysByInitLevel();
        for (final String serviceKey : serviceKeys) {
            final String serviceName = getServiceName(config, serviceKey);
            doStartService(serviceKey, serviceName);
            _serviceNames.put(serviceKey, serviceName);
        }

        // The config service starts only after every configured service, and the executor after
        // it; the completion signal goes out last.
        startConfigService();
        startExecutorService();
        // Notify services when startup has completed
        signalServices(Signal.StartupComplete);
    }

    private void startConfigService() throws BbServiceException {
        logDiagnosticEvent("ServiceManagerImpl: Starting config service");
        _config.serviceStartup();
    }

    private void startExecutorService() {
        logDiagnosticEvent("ServiceManagerImpl: Starting executor service");
        ExecutorUtil.init();
    }

    private void doStartService(final String serviceKey, final String serviceName) throws InitializationException {
        logDiagnosticEvent("ServiceManagerImpl: Starting %s service", serviceKey);
        // signalService skips non-singletons, so only singletons get Start here; a non-singleton
        // is started each time getImplInstance builds one.
        signalService(serviceName, Signal.Start);
    }

    @Override
    public CorePlatformService lookupService(final Class<?> serviceInterface)
            throws BbServiceException, InitializationException {
        return lookupService(serviceInterface.getName());
    }

    @Override
    public CorePlatformService lookupService(final String serviceInterfaceName)
            throws BbServiceException, InitializationException {
        // failsafe in case client code looks up services without calling init
        if (!_initialized) {
            // A lookup before any init runs the whole startup from the bbservices_config system
            // property. Because init sets _initialized first, lookups made by services during that
            // startup do not recurse.
            initFromSystemProps();
        }

        final ServiceImplWrapper impl = _services.get(serviceInterfaceName);
        if (impl == null) {
            // Unknown names fail with BbServiceException, and so does every name after shutdown
            // clears the map; safeLookupService turns this into an unchecked exception.
            throw new BbServiceException("Can't find service implementation for: " + serviceInterfaceName);
        }
        // Singletons return the shared instance; for any other service, each call returns a new
        // object that has already gone through serviceInit and serviceStartup.
        return impl.getImplInstance();
    }

    protected void registerService(final String serviceInterfaceName, final String implClassName)
            throws InitializationException {
        if (!_initialized) {
            initFromSystemProps();
        }
        // The wrapper is built before put, so a failing constructor leaves the map unchanged.
        // Registering the same name twice keeps only the last wrapper.
        _services.put(serviceInterfaceName, new ServiceImplWrapper(implClassName));
    }

    protected Map<String, ServiceImplWrapper> getServiceWrappers() {
        // Returns the live map, not a copy, so changes made through it affect lookups directly.
        return _services;
    }

    @Override
    public LicenseManager getLicenseManager() {
        return _licenseManager;
    }

    //
    // Notifications
    //

    /**
     * {@inheritDoc}
     */
    @Override
    public void systemReadyForRequests() {
        // Notify services when System is ready to receive Client Requests
        signalServices(Signal.LearnStartupComplete);
    }

    //
    // Shutdown
    //

    @Override
    public void prepareToShutdown() {
        // Only changes the reported state; services keep running until shutdown.
        STATE = BbServiceManager.State.PRE_STOPPING;
    }

    @Override
    public void shutdown() {
        STATE = BbServiceManager.State.STOPPING;
        // Services stop first, in reverse start order, so the config and log services are shut
        // down only after them.
        stopServices();
        stopMonitorSupport();
        stopConfigService();
        stopLogService();
        // _serviceNames and _config keep their old values until a new init replaces them.
        _initialized = false;
        // make sure the services can be re-initialized
        _services.clear();
    }

    private void stopServices() {
        if (_serviceNames == null) {
            return;
        }
        // Example: services started as a, b, c are sent Stop as c, b, a.
        List<String> serviceKeys = new ArrayList<String>(_serviceNames.keySet());
        Collections.reverse(serviceKeys);

        for (final String serviceKey : serviceKeys) {
            final String serviceName = _serviceNames.get(serviceKey);
            // doStopService logs each failure and the loop continues, so one failing service does
            // not keep later ones from stopping.
            doStopService(serviceName);
        }
    }

    private void doStopService(final String serviceName) {
        try {
            signalService(serviceName, Signal.Stop);
        } catch (InitializationException e) {
            LOG.logError("Error stopping service: " + serviceName, e);
        }
    }

    private void stopMonitorSupport() {
        try {
            MonitorSupport.shutdown();
        } catch (final Exception error) {
            LOG.logError("Error stopping monitors", error);
        }
    }

    private void stopConfigService() {
        // Nothing to stop when the services were never initialized (e.g. a launcher usage error).
        if (_config == null) {
            return;
        }
        try {
            _config.serviceShutdown();
        } catch (final Exception error) {
            LOG.logError("Error stopping service: " + _config.getClass().getName(), error);
        }
    }

    private void stopLogService() {
        // Fetched from its factory rather than from _services, and stopped after every other step.
        final LogService log = LogServiceFactory.getInstance();
        try {
            log.serviceShutdown();
        } catch (final Exception error) {
            LOG.logError("Error stopping service: " + log.getClass().getName(), error);
        }
    }

    //
    // Utility
    //

    @Override
    public CorePlatformService safeLookupService(final Class<?> serviceInterface)
            throws RuntimeBbServiceException {
        return safeLookupService(serviceInterface.getName());
    }

    @Override
    public CorePlatformService safeLookupService(final String serviceName) throws RuntimeBbServiceException {
        try {
            return lookupService(serviceName);
        } catch (Exception e) {
            // Any checked failure, including one from an init triggered by the lookup, is rethrown
            // unchecked with the same message and cause.
            throw new RuntimeBbServiceException(e.getMessage(), e);
        }
    }

    private File getBbRootDir(final String configFile) throws InitializationException {
        File file = null;
        if (StringUtil.notEmpty(configFile)) {
            // Made absolute so the parent walk below works even for a relative path such as
            // config/x.properties.
            file = (new File(configFile)).getAbsoluteFile();
        }
        if (file != null && file.exists()) {
            if (file.canRead() == false) {
                throw new InitializationException("Cannot read config file: " + file.getAbsolutePath());
            }
            // The search starts at the grandparent. Example: for
            // /usr/local/blackboard/config/bb-services.properties the grandparent is blackboard,
            // so the root is /usr/local/blackboard. For /opt/blackboard/config/extra/x.properties
            // the walk goes up from config to blackboard. The name match ignores case.
            File root = file.getParentFile().getParentFile();
            while (root != null && !root.getName().equalsIgnoreCase("blackboard")) {
                root = root.getParentFile();
            }
            // Null means the walk reached the filesystem root without finding a directory named
            // blackboard.
            if (root == null || root.exists() == false) {
                throw new InitializationException("Configuration error: " + file.getAbsolutePath()
                + " is not under blackboard/config");
            }
            return root;
        }
        // With no existing config file, the root comes from bbconfig.basedir in the classpath
        // resource config/bb-config.properties. A missing resource gives a null stream, which
        // Properties.load rejects, and that exception is wrapped here.
        final Properties props = new Properties();
        try {
            props.load(BbServiceManager.class.getClassLoader().getResourceAsStream("config/bb-config.properties"));
        } catch (final Exception e) {
            throw new InitializationException(e);
        }
        return new File(props.getProperty("bbconfig.basedir"));
    }

    private void doInitService(final Properties config, final String serviceKey)
            throws InitializationException {
        logDiagnosticEvent("ServiceManagerImpl: Initializing %s service", serviceKey);
        final String serviceName = getServiceName(config, serviceKey);
        // Example: for key foo, the interface name comes from blackboard.service.name.foo and the
        // class from blackboard.service.impl.foo; if either is missing, init fails naming the key.
        final String serviceImpl = config.getProperty("blackboard.service.impl." + serviceKey);
        if ((serviceName == null) || (serviceImpl == null)) {
            throw new InitializationException("Error in services config file with key: " + serviceKey);
        }
        try {
            registerService(serviceName, serviceImpl);
        } catch (final Exception e) {
            // Wrapper failures are wrapped again with this prefix, and the original error stays as
            // the cause.
            throw new InitializationException(" Error registering service: " + e.getMessage(), e);
        }
    }

    private String getServiceName(final Properties config, final String serviceKey) {
        return config.getProperty("blackboard.service.name." + serviceKey);
    }

    @Override
    public boolean isVerboseLoggingEnabled() {
        return _verboseLogging;
    }

    @Override
    public void logDiagnosticEvent(final String messageTemplate, final Object... args) {
        if (!isVerboseLoggingEnabled()) {
            return;
        }
        // Formatting happens only when verbose logging is on; templates go through String.format,
        // so a literal percent sign must be written as %%.
        LOG.logInfo(String.format(messageTemplate, args));
    }

    @Override
    public void logDiagnosticEvent(final String messageTemplate, final Throwable throwable, final Object... args) {
        if (isVerboseLoggingEnabled()) {
            LOG.logInfo(String.format(messageTemplate, args), throwable);
        }
    }

    @Override
    public void logConfiguration(final String message, final List<String> configRows) {
        if (!isVerboseLoggingEnabled()) {
            return;
        }
        final String eol = PlatformUtil.EOL();
        final StringBuilder sb = new StringBuilder();
        // The block starts with a line break and a heading line, then puts each row on its own
        // line indented by two spaces.
        sb.append(eol).append(message).append(eol);
        for (final String configRow : configRows) {
            sb.append("  ").append(configRow).append(eol);
        }
        LOG.logInfo(sb.toString());
    }

    private void setOverrideSystemProperties() {
        logProperties(OVERRIDE_SYSTEM_PROPERTIES, "Overridden system properties");
        for (final Map.Entry<String, String> entry : OVERRIDE_SYSTEM_PROPERTIES.entrySet()) {
            System.setProperty(entry.getKey(), entry.getValue());
        }
    }

    private void logSystemProperties() {
        logProperties(System.getProperties(), "System properties");
    }

    private void logProperties(final Map<?, ?> propertiesMap, final String label) {
        if (isVerboseLoggingEnabled()) {
            final List<String> configRows = new ArrayList<String>();
            for (final Map.Entry<?, ?> entry : propertiesMap.entrySet()) {
                // Rows render as key = value and are sorted, because map iteration order is
                // unspecified; sorting gives a stable alphabetical listing.
                configRows.add(entry.getKey() + " = " + entry.getValue());
            }
            Collections.sort(configRows);
            logConfiguration("ServiceManagerImpl: " + label, configRows);
        }
    }

    protected synchronized void setAllowInitialization(boolean allowInitialization) {
        // While this is false, any init that gets past its _initialized check throws
        // InitializationException from setInitialized.
        _allowInitialization = allowInitialization;
    }

    private void signalServices(final Signal signal) {
        // Follows start order; _serviceNames is set only by startServices, so this is meant for
        // use after startup.
        for (final Map.Entry<String, String> entry : _serviceNames.entrySet()) {
            final String serviceName = entry.getValue();
            try {
                signalService(serviceName, signal);
            } catch (final InitializationException e) {
                // A failure is logged and the loop moves on, so one service cannot keep the signal
                // from the rest.
                LOG.logError("Error notifying service: " + serviceName, e);
            }
        }
    }

    private void signalService(final String serviceName, final Signal signal) throws InitializationException {
        try {
            final ServiceImplWrapper wrapper = _services.get(serviceName);
            // Looked up by interface name, not by key. A name with no wrapper, or one whose
            // wrapper is not a singleton, returns without error.
            if (null == wrapper || !wrapper.isSingleton()) {
                // Only singleton services would receive a notification
                return;
            }
            final CorePlatformService service = wrapper.getImplInstance();
            // Start and Stop go to each singleton reached. The two completion signals reach only
            // services that also implement ServiceNotifications, whose default methods do nothing.
            switch (signal) {
            case Start:
                service.serviceStartup();
                break;
            case Stop:
                service.serviceShutdown();
                break;
            case StartupComplete:
                if (service instanceof ServiceNotifications) {
                    ((ServiceNotifications) service).startupComplete();
                }
                break;
            case LearnStartupComplete:
                if (service instanceof ServiceNotifications) {
                    ((ServiceNotifications) service).learnStartupComplete();
                }
                break;
            default:
                break;
            }
        } catch (final Throwable error) {
            try {
                // A ThreadDeath thrown by the check is rethrown unwrapped; any other throwable
                // from the check is dropped, and the original error is wrapped below.
                ExceptionUtil.checkForThreadDeath(error);
            } catch (final Throwable th) {
                if (th instanceof ThreadDeath) {
                    throw (ThreadDeath) th;
                }
            }
            // Always wrap errors in an InitializationException
            throw new InitializationException("Error sending signal " + signal + " to service " + serviceName, error);
        }
    }

    //
    // Inner Classes
    //

    /**
     * The ServiceManagerImpl.java wraps a service Class instance.
     */
    protected static class ServiceImplWrapper {
        /**
         * Set before the CorePlatformService check, so a wrapper kept under the isolated-test
         * property may hold a rejected class or none.
         */
        private Class<?> _implClass;
        /**
         * Non-null only for SingletonService implementations; isSingleton and getImplInstance both
         * test it.
         */
        private CorePlatformService _singletonInstance;

        /**
         * Instantiates a new instance of ServiceManagerImpl.java
         *
         * @param implClassName
         *            the impl class name
         * @throws InitializationException
         *             if the class cannot be loaded or is not a service
         */
        public ServiceImplWrapper(final String implClassName) throws InitializationException {
            try {
                doInit(Class.forName(implClassName));
            } catch (Exception e) {
                // With running.junit.isolated set to "true", the error is dropped and the
                // half-built wrapper is still registered; it reports isSingleton false, so signals
                // skip it.
                if ("true".equals(System.getProperty(SYSTEM_PROP_TO_IGNORE_SERVICE_INIT_ERRORS))) {
                    return;
                }
                final String msg = "Error in bb-services config for %s: %s";

                throw new InitializationException(String.format(msg, implClassName, e.getMessage()), e);
            }
        }

        private void doInit(Class<?> implClass)
                throws InitializationException, InstantiationException, BbServiceException, IllegalAccessException {
            _implClass = implClass;
            if (!CorePlatformService.class.isAssignableFrom(_implClass)) {
                final String msg = "Error in bb-services config. Class is not a service: %s";
                throw new InitializationException(String.format(msg, _implClass.getName()));
            }
            // Create the single instance for singleton services.
            // Service startup is deferred until the framework starts services.
            if (SingletonService.class.isAssignableFrom(_implClass)) {
                // Class.newInstance needs an accessible no-arg constructor; a failure here reaches
                // the caller as the constructor's InitializationException.
                _singletonInstance = (CorePlatformService) _implClass.newInstance();

                // the config service will be "initialized" when they call
                // {@link
                // ConfigurationService#configServiceInit(File, Properties)}
                // not at the "service init" stage which happens on all other
                // services
                if (!ConfigurationService.class.isAssignableFrom(_implClass)) {
                    // Runs at registration time, so singletons are initialized in init-level
                    // order, each after initConfigService has set up the configuration service.
                    _singletonInstance.serviceInit(ConfigurationServiceFactory.getInstance());
                }
            }
        }

        /**
         * Checks if is singleton.
         *
         * @return true, if is singleton
         */
        public boolean isSingleton() {
            return _singletonInstance != null;
        }

        /**
         * Gets the impl instance.
         *
         * @return the impl instance
         * @throws BbServiceException
         *             the bb service exception
         */
        public CorePlatformService getImplInstance() throws BbServiceException {
            if (_singletonInstance != null) {
                return _singletonInstance;
            }
            try {
                // Non-singletons are rebuilt on every call: construct, serviceInit with the
                // current configuration service, then serviceStartup. The manager keeps no
                // reference, so shutdown never stops them.
                final CorePlatformService instance = (CorePlatformService) _implClass.newInstance();
                instance.serviceInit(ConfigurationServiceFactory.getInstance());
                instance.serviceStartup();
                return instance;
            } catch (final Exception e) {
                throw new BbServiceException("Error geting service instance: " + e.getMessage(), e);
            }
        }
    }

    /** Notification signals. */
    private static enum Signal {
        /**
         * StartupComplete is sent at the end of startServices, and LearnStartupComplete by
         * systemReadyForRequests.
         */
        Start, StartupComplete, LearnStartupComplete, Stop
    }
}
