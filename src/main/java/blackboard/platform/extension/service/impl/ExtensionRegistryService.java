/*
 * Exposes the extension registry as a platform singleton service. serviceInit builds an
 * ExtensionManagerImpl, wraps it in an ExtensionRegistryImpl and loads the module XML files from
 * the configured directory into the manager. Every ExtensionRegistry query is then forwarded
 * unchanged to that wrapped registry, so serviceInit must run before any query; until then the
 * registry field is null. The lifecycle flag is read during init but acted on only in
 * startupComplete.
 */
package blackboard.platform.extension.service.impl;

import blackboard.base.InitializationException;
import blackboard.platform.CorePlatformService;
import blackboard.platform.SingletonService;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.extension.Extension;
import blackboard.platform.extension.ExtensionPoint;
import blackboard.platform.extension.impl.ExtensionManager;
import blackboard.platform.extension.impl.ExtensionManagerImpl;
import blackboard.platform.extension.service.ExtensionRegistry;
import blackboard.platform.extension.source.ExtensionSource;
import blackboard.platform.extension.source.ModuleXmlParser;
import blackboard.platform.extension.util.ExtensionLifecycleListenerHelper;
import blackboard.platform.service.ServiceNotifications;

import com.google.common.base.Predicate;

import java.io.File;
import java.util.Collection;

/**
 * Service wrapper for providing extension lookup services. An ExtensionRegistry allows
 * module extensions to be resolved to their registered implementations.
 * 
 * Service Configuration Parameters:
 * blackboard.service.extension.param.moduledir: The directory, relative to the
 * installation directory, containing the module XML files describing the extension points
 * and/or extensions to be registered.
 * 
 * blackboard.service.extension.param.lifecycle.events: Defaults to false. Determines whether
 * serviceFrameworkStarted is invoked on the registered extension lifecycle listener once
 * service startup is complete.
 * 
 * blackboard.service.extension.param.ignoreMissing: Defaults to false. Passed on to the
 * extension manager.
 *
 */
public class ExtensionRegistryService implements ExtensionRegistry, CorePlatformService, SingletonService, ServiceNotifications
{
    /**
     * Prefix shared by the three configuration keys below, each of which is read through
     * ConfigurationService.getBbProperty.
     */
    private static final String SERVICE_PARAM_PREFIX = "blackboard.service.extension.param.";
    protected static final String MODULE_DIRECTORY = SERVICE_PARAM_PREFIX + "moduledir";
    private static final String IGNORE_MISSING_PARAM = SERVICE_PARAM_PREFIX + "ignoreMissing";
    private static final String LIFECYCLE_PARAM = SERVICE_PARAM_PREFIX + "lifecycle.events";
    
    /*
     * (non-Javadoc)
     * @see blackboard.platform.Service#serviceInit(blackboard.platform.config.ConfigurationService)
     */
    public void serviceInit(ConfigurationService config) throws InitializationException
    {
        try
        {
            // Boolean.valueOf yields true only for the text true, ignoring case; any other text,
            // and the default false used when the key is absent, gives false.
            _ignoreMissing = Boolean.valueOf(config.getBbProperty(IGNORE_MISSING_PARAM, "false"));

            // The manager is created as an ExtensionManagerImpl so that setIgnoreMissing can be
            // called through the cast on the next line before any source is added.
            _extensionManager = new ExtensionManagerImpl();
            ((ExtensionManagerImpl)_extensionManager).setIgnoreMissing(_ignoreMissing);
            // The registry wraps this same manager instance, so the modules loaded below are
            // visible to every query.
            _extensionRegistry = new ExtensionRegistryImpl(_extensionManager);
            
            // The moduledir key is read with no default, and its value is resolved as a child of
            // getBlackboardDir(); for example, a value of a/b gives <blackboardDir>/a/b.
            File dir = new File(config.getBlackboardDir(), config.getBbProperty(MODULE_DIRECTORY));
            ModuleXmlParser parser = new ModuleXmlParser();
                        
            // A parse or registration failure here throws before the lifecycle flag is read, so
            // the flag stays false and the error surfaces as an InitializationException.
            loadModules(dir, parser);

            // delay until ServiceNotifications is invoked.
            _fireLifecycleEvents = Boolean.valueOf(config.getBbProperty(LIFECYCLE_PARAM, "false"));
        }
        catch (Exception err)
        {
            // Any checked or runtime Exception from configuration, parsing or registration is
            // wrapped here; Errors are not caught.
            throw new InitializationException(err);
        }
    }
    
    /**
     * Returns null until serviceInit has run.
     */
    public ExtensionManager getExtensionManager()
    {
        return _extensionManager;
    }

    /**
     * Reads module XML files from the specified directory.
     *
     */
    protected void loadModules(File dir, ModuleXmlParser parser) throws Exception
    {
        // The whole directory is parsed into a single ExtensionSource, which is added to the
        // manager in one call. The method is protected, so a subclass can override it.
        ExtensionSource source = parser.parseDirectory(dir);
        _extensionManager.addExtensionSource(source);
    }
    
    /*
     * (non-Javadoc)
     * @see blackboard.platform.SingletonService#getServiceInterface()
     */
    public Class<?> getServiceInterface()
    {
        return ExtensionRegistry.class;
    }

    public void startupComplete()
    {
        // Fires serviceFrameworkStarted only when the lifecycle.events property was true at init;
        // otherwise the call does nothing.
        if (_fireLifecycleEvents)
            ExtensionLifecycleListenerHelper.Factory.getInstance().serviceFrameworkStarted();
    }
    


    /*
     * (non-Javadoc)
     * @see blackboard.platform.extension.service.ExtensionRegistry#getExtensions(java.lang.String)
     */
    public Collection getExtensions(String extensionPointId)
    {
        // This and each query below forward to the ExtensionRegistryImpl built in serviceInit and
        // inherit its defaults, filtering and logging.
        return _extensionRegistry.getExtensions(extensionPointId);
    }

    /*
     * (non-Javadoc)
     * @see blackboard.platform.extension.service.ExtensionRegistry#getExtensions(java.lang.String, boolean)
     */
    public Collection getExtensions(String extensionPointId, boolean onlyTrusted)
    {
        return _extensionRegistry.getExtensions(extensionPointId, onlyTrusted);
    }

    /*
     * (non-Javadoc)
     * @see blackboard.platform.extension.service.ExtensionRegistry#getModuleIdentifiers(java.lang.String)
     */
    public Collection<String> getModuleIdentifiers(String extensionPointId)
    {
        return _extensionRegistry.getModuleIdentifiers(extensionPointId);
    }

    /*
     * (non-Javadoc)
     * @see blackboard.platform.extension.service.ExtensionRegistry#getExtensions(java.lang.String, com.google.common.base.Predicate)
     */
    public <T> Collection<T> getExtensions(String extensionPointId, Predicate<Extension> filter)
    {
        return _extensionRegistry.getExtensions(extensionPointId, filter);
    }

    /*
     * (non-Javadoc)
     * @see blackboard.platform.extension.service.ExtensionRegistry#getExtension(java.lang.String)
     */
    @SuppressWarnings("unchecked")
    public <T> T getExtension(String extensionId)
    {
        return (T)_extensionRegistry.getExtension(extensionId);
    }

    /*
     * (non-Javadoc)
     * @see blackboard.platform.extension.service.ExtensionRegistry#getExtension(java.lang.String, boolean)
     */
    @SuppressWarnings("unchecked")
    public  <T> T getExtension(String extensionId, boolean onlyTrusted)
    {
        return (T)_extensionRegistry.getExtension(extensionId, onlyTrusted);
    }
    
    /*
     * (non-Javadoc)
     * @see blackboard.platform.extension.service.ExtensionRegistry#getExtension(java.lang.String, com.google.common.base.Predicate)
     */
    @SuppressWarnings("unchecked")
    public <T> T getExtension(String extensionPointId, Predicate<Extension> filter)
    {
        return (T)_extensionRegistry.getExtension(extensionPointId, filter);
    }
    
    /*
     * (non-Javadoc)
     * @see blackboard.platform.extension.service.ExtensionRegistry#getUniqueExtension(java.lang.Class, java.lang.String)
     */
    public <T> T getUniqueExtension(Class<T> type, String extPointName)
    {
        return _extensionRegistry.getUniqueExtension(type, extPointName);
    }

    /*
     * (non-Javadoc)
     * @see blackboard.platform.extension.service.ExtensionRegistry#getUniqueExtension(java.lang.Class, java.lang.String, boolean)
     */
    public <T> T getUniqueExtension(Class<T> type, String extPointName, boolean onlyTrusted)
    {
        return _extensionRegistry.getUniqueExtension(type, extPointName, onlyTrusted);
    }
    
    /*
     * (non-Javadoc)
     * @see blackboard.platform.extension.service.ExtensionRegistry#getUniqueExtension(java.lang.Class, java.lang.String, com.google.common.base.Predicate)
     */
    public <T> T getUniqueExtension(Class<T> type, String extPointName, Predicate<Extension> filter)
    {
        return _extensionRegistry.getUniqueExtension(type, extPointName, filter);
    }
    
    /*
      * (non-Javadoc)
      * @see blackboard.platform.extension.service.ExtensionRegistry#getExtensionPoint(java.lang.String)
      */
     public ExtensionPoint getExtensionPoint(String pointId)
     {
         return _extensionRegistry.getExtensionPoint(pointId);
     }

     /*
      * (non-Javadoc)
      * @see blackboard.platform.extension.service.ExtensionRegistry#getExtensionPointByType(java.lang.Class)
      */
     public ExtensionPoint getExtensionPointByType(Class<?> type)
     {
         return _extensionRegistry.getExtensionPointByType(type);
     }
     
    /**
     * Both fields are set once in serviceInit and are protected, so subclasses see the same
     * instances.
     */
    protected ExtensionManager _extensionManager;
    protected ExtensionRegistry _extensionRegistry;
    
    /**
     * Set at the end of a successful serviceInit and checked in startupComplete.
     */
    private boolean _fireLifecycleEvents;
    /**
     * After init, this value serves only as the setting already handed to the manager.
     */
    private boolean _ignoreMissing;
}
