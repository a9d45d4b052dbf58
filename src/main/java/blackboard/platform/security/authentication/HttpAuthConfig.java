/*
 * Loads the authentication properties file, turns each value into a typed object, and builds one
 * cached configuration and one initialized module for each authentication type whose impl key
 * resolves to a class. init must run first: it reads the file from the Blackboard directory or
 * from the classpath, parses every value through getPropertiesObject, and then initAuthConfigs
 * instantiates each module, binds it to a configuration from getInstance and stores it for
 * getModule. Each configuration copies its own keys out of the shared typed-property map by
 * prefix, records missing required keys as load errors, and precomputes GUI labels and display
 * values. A root configuration that carries a num_servers value also builds numbered
 * sub-configurations. All lookup state lives in static maps, and getInstance throws until
 * initialization has created them.
 */
package blackboard.platform.security.authentication;

import blackboard.base.InitializationException;
import blackboard.platform.LicenseComponent;
import blackboard.platform.LicenseManager;
import blackboard.platform.LicenseManagerFactory;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.util.FileUtil;
import blackboard.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * HttpAuthConfig provides a way for the application modules to instantiate the
 * implementation classes of authentication algorithms, and also to retrieve and
 * manage the configuration settings for those algorithms.
 * 
 * The settings are maintained in the file: <blackboard>/config/authentication.properties
 * 
 * There is only one instance for each authentication type.
 * 
 */

@PublicAPI
public final class HttpAuthConfig
{
    /**
     * Together with DEFAULT_AUTH_TYPE_IMPL_CLASS this identifies the only setup that getModule
     * hands out when the integration license is absent.
     */
    private static final String DEFAULT_AUTH_TYPE = BaseAuthenticationModule.getDefaultAuthType();;

    private static final Class<?> DEFAULT_AUTH_TYPE_IMPL_CLASS = BaseAuthenticationModule.class;
    
    private static final String CONFIG_DIR = "config";
    
    private static final String DEFAULT_CONFIG_FILE_NAME =
        "authentication.properties";

    private static final String PROP_KEY_PREFIX = "auth.type.";

    /**
     * Configuration number 0 marks the top-level configuration, whose keys carry no numeric
     * suffix; sub-configurations are numbered from 1.
     */
    private static final int ROOT_CONFIG_NUM = 0;

    public static final int NUM_SUPPORTED_AUTH_TYPES = 4;

    /**
     * Stored against the full property key of each required key that authPropObjsIteration cannot
     * find.
     */
    private static final String DEFAULT_LOAD_ERR_MSG =
        "This property is not set correctly in the configuration file, "
            + "so the system could not load this property.";
 
    /**
     * Display names returned by getDisplayAuthType for the three built-in module types.
     */
    private static final String BB_DISPLAY = "Blackboard Challenge-Response";
    
    private static final String LDAP_DISPLAY = "LDAP";
    
    private static final String WEBSERVER_DISPLAY = "Web-Server Delegation";

    // Static UI strings used for hard-coded format substitutions
    private static final String DEREF_UI_LABEL = "Dereference";
    /**
     * Replacement words used by formatPropertyKeyForAuthType for matching underscore-separated
     * tokens in property keys.
     */
    private static final String IMPL_UI_LABEL = "Implementation Class";
    private static final String NUM_UI_LABEL = "Number of";
    private static final String PRIV_UI_LABEL = "Privileged";
    private static final String PWD_UI_LABEL = "Password";

    // This key is optional and so need not appear in authentication.properties.
    public static final String LOGIN_PROMPT_SUPPRESS = "suppress";
    /**
     * Keys read for every type but never reported as load errors when absent.
     */
    private static final String[] OPTIONAL_AUTH_PARAMS =
        new String[]{LOGIN_PROMPT_SUPPRESS};

    /**
     * Shown in place of the value of any property whose GUI label contains the word Password.
     */
    private static final String PASSWORD_UI_LABEL = "******";
    
    /**
     * Log service instance used by all HttpAuthConfig objects for progress and error logging.
     */
    private static LogService _logger = null;
    
    /**
     * Raw key/value pairs from the configuration file, kept for getPropertiesObjects to convert.
     */
    private static Properties _configProperties = null;

    /**
     * Typed values keyed by full property key, such as auth.type.ldap.impl; shared by every
     * instance, which selects its own entries by prefix.
     */
    private static Map<String, Object> _allPropObjs = null;

    /**
     * Root configuration per authentication type; null until initAuthConfigs runs, which is what
     * makes getInstance throw before initialization.
     */
    private static Map<String, HttpAuthConfig> _authConfigs = null;
    
    /**
     * Implementation class per type, filled only for impl values that resolved to a class.
     */
    private static Map<String, Class<?>> _authTypeImplMap = null;

    // Authentication types found in the configuration file.
    private static ArrayList<String> _authTypes = null;
    private static ArrayList<String> _availableAuthTypes = null;
    
    /**
     * 0 for the root configuration, 1..n for sub-configurations; -1 only before the constructor
     * validates it.
     */
    private int _configNum = -1;

    private String _authType = null;

    /**
     * Short property names, without the auth.type.<type>. prefix or a numeric suffix.
     */
    private String[] _propKeys = null;

    /**
     * Typed values keyed by the short property names, so getProperty lookups look the same for
     * root and sub-configurations.
     */
    private Map<String, Object> _authPropObjs = null;
    
    /**
     * Numbered sub-configurations built from num_servers; stays empty for every type except LDAP.
     */
    private final ArrayList<HttpAuthConfig> _subConfigs =
        new ArrayList<HttpAuthConfig>();    // for LDAP only
    
    /**
     * Short keys each sub-configuration loads; set only when the type matches the LDAP module's
     * type.
     */
    private String[] _subConfPropKeys = null;
    
    /**
     * Full property key to error message, one entry per required key that had no usable value.
     */
    private Map<String, String> _propObjLoadErrs = null;

    /**
     * Short property key to its formatted GUI label.
     */
    private final Map<String, String> _propKeyUiLabels =
        new Hashtable<String, String>();

    /**
     * Formatted labels in the order of _propKeys, which the Hashtable below does not keep.
     */
    private final ArrayList<String> _uiFormattedPropKeys =
        new ArrayList<String>();
    
    private final Map<String, String> _uiFormattedAuthProps =
        new Hashtable<String, String>();

    /**
     * One label-to-value map per sub-configuration; null unless num_servers was found.
     */
    private ArrayList<Map<String, String>> _uiFormattedSubConfigs = null;
    
    /**
     * Initialized module per type; getModule reads modules only from this map.
     */
    private static Map<String, HttpAuthModule> _authTypeModuleMap = null;

    /**
     * Refreshed from the license manager on each getModule call and kept unchanged when no manager
     * is available.
     */
    private static boolean SYSTEM_LICENSED_FOR_AUTH_CONFIG = true;
    
    /**
     * Creates and initializes provider instances for each authentication type for which
     * module configuration meta data have been defined.
     * @throws InitializationException
     */
    private static void initAuthConfigs()
        throws InitializationException
    {
        // Replacing all four maps means a repeated call discards earlier modules and
        // configurations and rebuilds them from _allPropObjs.
        _authTypes = new ArrayList<String>();
        _authConfigs = new Hashtable<String, HttpAuthConfig>();
        _authTypeImplMap = new Hashtable<String, Class<?>>();

        _authTypeModuleMap = new Hashtable<String, HttpAuthModule>();

        for(final Map.Entry<String, Object> entry : _allPropObjs.entrySet())
        {
            final String key = entry.getKey();
            
            if(key.endsWith(".impl")) {
                
                // For auth.type.ldap.impl the dots sit at 4, 9 and 14, so the type is the
                // substring between the second and third dots, ldap; a key with fewer than three
                // dots is skipped.
                final int firstDot = key.indexOf(".");
                final int nextDot = key.indexOf(".", firstDot+1);
                final int lastDot = key.indexOf(".", nextDot+1);

                if((nextDot > -1) && (lastDot > -1)) {

                    final String authType = key.substring(nextDot+1, lastDot);
            
                    if(StringUtil.notEmpty(authType)) {
                        
                        // The type is recorded even when its impl value did not resolve to a
                        // class, so getConfigKeys can list types that have no module.
                        _authTypes.add(authType);

                        if(_allPropObjs.keySet().contains(key)) {
                            
                            Object impl = entry.getValue();
                    
                            // Only values that getPropertiesObject could load as classes lead to a
                            // module.
                            if(impl instanceof Class) {
                                
                                initConfigForAuthType(authType, (Class)impl);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * @param  type
     * @param  impl
     * @see        {@link #initAuthConfigs()}
     * @throws InitializationException
     */
    private static void initConfigForAuthType(String type, Class<?> impl)
        throws InitializationException
    {
        HttpAuthModule module = null;

        try {

            // Needs a public no-argument constructor and a class implementing HttpAuthModule; any
            // failure here becomes a RuntimeException that ends the whole initialization loop.
            module = (HttpAuthModule) impl.newInstance();
        }
        catch(Exception e) {
            
            throw new RuntimeException(
            	BundleManagerFactory.getInstance().getBundle("security").getString("auth.mgr.instantiation"));
        }

        String moduleAuthType = module.getAuthType();
        
        // The module's own type must equal the segment parsed from the key; a mismatch aborts
        // initialization for every remaining type.
        if(!type.equals(moduleAuthType)) {
            
            throw new InitializationException(
            	BundleManagerFactory.getInstance().getBundle("security").getString("auth.mgr.config.error"));
        }
        
        String[] modulePropKeys = module.getPropKeys();

        try {
        
            // Returns the cached configuration when one exists, otherwise builds a root
            // configuration from the module's own property keys.
            HttpAuthConfig config = getInstance(moduleAuthType, modulePropKeys);
        
            // Recorded before the configuration is used, so getImplClassForAuthType knows the
            // class even if the steps below fail.
            _authTypeImplMap.put(type, impl);
            
            if(config != null) {

                _authConfigs.put(type, config);
        
                // The module receives its configuration before its init method runs with the
                // configuration service.
                module.setConfig(config);
                
                ConfigurationService cfgSvc =
                    ConfigurationServiceFactory.getInstance();
                
                module.init(cfgSvc);
                
                _authTypeModuleMap.put(moduleAuthType, module);
            }
        }
        catch(Exception e) {
            
            // Failures while building the configuration or initializing the module are only
            // logged; the type is left without a module, other types continue, and getModule later
            // throws for it.
            _logger.logError("Error setting up authentication framework.", e);
        }
    }
    
    /**
     * @param  configSvc
     * @throws InitializationException
     */
    public static void init(ConfigurationService configSvc)
        throws InitializationException
    {
        // The order matters: the logger is needed by initConfigForAuthType, and initAuthConfigs
        // reads the typed map built from the loaded properties.
        _logger = LogServiceFactory.getInstance();

        _configProperties = getConfigProperties(getDefaultConfigFile());

        _allPropObjs = getPropertiesObjects();
        
        initAuthConfigs();
    }

    /**
     * Initializes the specified authentication provider implementation with
     * configuration settings specific to that key type.
     * 
     * @param  module
     * @throws InitializationException
     */
    public static void configure(HttpAuthModule module)
        throws InitializationException
    {
        // Uses the cached configuration for the module's type, or builds one from its keys; the
        // module receives null when getInstance can neither find nor build one.
        module.setConfig(getInstance(module.getAuthType(), module.getPropKeys()));
    }

    /**
     * Retrieves the authentication provider module for the requested type.
     * 
     * @param  authType
     * @return           module instance
     */
    public static HttpAuthModule getModule(String authType)
    {
        HttpAuthModule module = null;
        Class<?> moduleClass = null;
        
        try {
            
            // An empty type becomes a RuntimeException; an unknown type yields a null class, which
            // cannot count as the default setup below.
            moduleClass = getImplClassForAuthType(authType);
        }
        catch(InitializationException ie) {
            
            throw new RuntimeException(ie.getMessage());
        }

        // Without the integration license only the default authentication setup may be used.
        boolean isDefaultAuthSetup = DEFAULT_AUTH_TYPE.equals(authType)
            && DEFAULT_AUTH_TYPE_IMPL_CLASS == moduleClass;

        // The license is checked again on each call, so a change in licensing takes effect without
        // reinitializing.
        LicenseManager licenseMgr = LicenseManagerFactory.getInstance();
        if(licenseMgr != null) {
            
            SYSTEM_LICENSED_FOR_AUTH_CONFIG =
                licenseMgr.isLicensed(LicenseComponent.INTEGRATION_APIS);
        }
        
        if(SYSTEM_LICENSED_FOR_AUTH_CONFIG || isDefaultAuthSetup) {

            // Rebuilds modules lazily from the already loaded property objects, which init must
            // have filled.
            if(_authTypeModuleMap == null) {
                
                try {
                
                    initAuthConfigs();
                }
                catch(InitializationException ie) {
                    
                    String errorDesc = BundleManagerFactory.getInstance().getBundle("security").getString("auth.mgr.config.error");

                    _logger.logError(errorDesc, ie);

                    throw new RuntimeException(errorDesc);
                }
            }

            try {

                module = _authTypeModuleMap.get(authType);
            }
            catch(Exception e) {

                _logger.logError("Unable to retrieve specified HttpAuthModule instance because of error: ", e);
            }
            
            // A null module means the type is unknown or its setup failed during initialization.
            if(module == null) {
                
                throw new RuntimeException(
                        "Failed to retrieve specified HttpAuthModule instance.");
            }
        } else {
            
            throw new RuntimeException(
            	BundleManagerFactory.getInstance().getBundle("security").getString("auth.mgr.config.license.violation"));
        }
        
        return module;
    }

    /**
     * Returns false when no property map exists or use_challenge is absent; otherwise the cast
     * relies on the value having been parsed as true or false by getPropertiesObject.
     */
    public boolean getUseChallenge()
    {
        if(_authPropObjs == null)
           return false;
        Object prop = getProperty("use_challenge");
        if(prop == null)
            return false;
        return (Boolean)prop;
    }
    
    /**
     * Returns the default implementation class for an authentication type.
     * 
     * @param  authType
     * @throws InitializationException
     * @see {@link #getModule(String)}
     */
    public static Class<?> getImplClassForAuthType(String authType)
        throws InitializationException
    {
        if(StringUtil.isEmpty(authType)) {
            
            throw new InitializationException(
            	BundleManagerFactory.getInstance().getBundle("security").getString("auth.impl.no.type"));
        }
        
        // Null for types whose impl value never resolved to a class.
        return (Class) _authTypeImplMap.get(authType);
    }
        
    /**
     * Return the configuration object instance for the authentication type that has
     * been configured for the system.  If no type has been configured, then no
     * configuration object instance will be returned.
     * @return             HttpAuthManager configuration instance for a specific auth type
     * @throws InitializationException
     */
    public static HttpAuthConfig getInstalledInstance()
        throws InitializationException
    {
        return getInstance();
    }

    /**
     * @return             HttpAuthManager configuration instance for a specific auth type
     * @throws InitializationException
     */
    public static HttpAuthConfig getInstance()
        throws InitializationException
    {
        // Reads the installed type from the bbconfig.auth.type setting; an empty setting gives
        // null instead of an exception.
        String installedAuthType = getInstalledAuthType();

        if(StringUtil.isEmpty(installedAuthType)) {
            return null;
        }
        
        return getInstance(installedAuthType);
    }
    
    /**
     * Retrieves the configured authentication scheme.
     * @return             authentication type from configuration
     */
    public static String getInstalledAuthType()
    {
        ConfigurationService cfgSvc =
            ConfigurationServiceFactory.getInstance();

        if(cfgSvc == null) {
            return null;
        }
        String authType = cfgSvc.getBbProperty("bbconfig.auth.type");

        return authType;
    }
    
    /**
     * Returns the configuration instance for the specific authentication type.
     * @param  authType
     * @return             HttpAuthManager configuration instance for a specific auth type
     * @throws InitializationException
     */
    public static HttpAuthConfig getInstance(String authType)
        throws InitializationException
    {
        return getInstance(null, authType, null);
    }
    

    public static HttpAuthConfig getInstance(String authType, String[] propKeys)
        throws InitializationException
    {
        return getInstance(null, authType, propKeys);
    }

    public static HttpAuthConfig getInstance(
            VirtualInstallation vi, String authType, String[] propKeys)
        throws InitializationException
    {
        // Thrown for every lookup made before initAuthConfigs has created the cache.
        if(_authConfigs == null) {
            
            throw new InitializationException(
            	BundleManagerFactory.getInstance().getBundle("security").getString("auth.mgr.no.config"));
        }

        // The cache means the first caller's keys win; a later call for the same type with
        // different keys gets the existing configuration.
        HttpAuthConfig cachedConfig = _authConfigs.get(authType);
        
        if(cachedConfig != null) {

            return cachedConfig;
        }
        else {

            // The single-argument overload passes null keys, so it can only return cached
            // configurations and never creates one.
            if((authType != null) && (propKeys != null)) {
                
                HttpAuthConfig freshConfig =
                    new HttpAuthConfig(authType, propKeys);
                
                _authConfigs.put(authType, freshConfig);
                
                return freshConfig;
            }
        }

        // no configuration can be built for the specified authentication type
        return null;
    }

    private HttpAuthConfig()
    {

    }
    
    /**
     * Fields are set before setAuthPropObjs and setUiLabels because those read _authType,
     * _propKeys and _configNum; sub-configurations are built last from the values already loaded.
     */
    private HttpAuthConfig(String authType, String[] propKeys, int configNum)
        throws InitializationException
    {
        this();
        
        _authType = authType;
        
        if((authType == null) || (propKeys == null)) {
            throw new InitializationException(
            	BundleManagerFactory.getInstance().getBundle("security").getString("auth.mgr.no.config"));
        }
        
        _propKeys = propKeys;
        
        // A negative number is rejected because it would select neither the unsuffixed root keys
        // nor a numbered server block.
        if(configNum >= 0) {
            
            _configNum = configNum;
        }
        else {

            throw new RuntimeException(
            	BundleManagerFactory.getInstance().getBundle("security").getString("auth.impl.invalid.config.num"));
        }
        
        setAuthPropObjs();
        setUiLabels();

        // Only the root reads num_servers, and only if the module lists num_servers among its
        // keys, since _authPropObjs holds just those keys and the optional ones.
        if(configNum == ROOT_CONFIG_NUM) {
            
            Integer numSubConfigs =
            	(Integer) getAuthPropObj("num_servers");

            if(null != numSubConfigs) {

                // The sub-configuration keys are set only for LDAP, so setSubConfigs builds
                // nothing for other types even when num_servers is present.
                setSubConfPropKeys();
                setSubConfigs(numSubConfigs.intValue());

                // The list is created even when no sub-configuration was built, leaving it empty
                // rather than null.
                _uiFormattedSubConfigs =
                    new ArrayList<Map<String, String>>();
                setUiFormattedSubConfigs();   
            }
        }
    }
    
    private HttpAuthConfig(String authType, String[] propKeys)
        throws InitializationException
    {
        this(authType, propKeys, ROOT_CONFIG_NUM);
    }

    /**
     * Method which returns the available authentication types.
     *
     * @return A list of the available authentication types.
     */
    public static ArrayList<String> getAvailableAuthTypes()
    {
        return _availableAuthTypes;
    }
    
    public static ArrayList<String> getConfigKeys()
    {
        return _authTypes;
    }

    /**
     * Method returns a collection containing all the authentication property labels
     * formatted for GUI display.
     * @return A list of all the formatted authentication property labels.
     */
    public ArrayList<String> getUiFormattedPropKeys()
    {
        return _uiFormattedPropKeys;
    }
    
    /**
     * Method return the property object for a specific property key.
     * @param key
     * @return the property object, or null if none is loaded
     */
    public Object getProperty(String key)
    {
        if(_authPropObjs == null)
        return null;
        return (_authPropObjs.get(key));

    }
    
    /**
     * An empty map means every required key had a value; keys are full property names such as
     * auth.type.ldap.host.
     */
    public Map<String, String> getPropObjLoadErrs()
    {
        return _propObjLoadErrs;
    }

    /**
     * Method returns a collection containing all the authentication properties
     * of the current module formatted for GUI display.
     * @return A map of all the formatted authentication properties.
     */
    public Map<String, String> getUiFormattedAuthProps()
    {
        return _uiFormattedAuthProps;
    }

    /**
     * Null for a root configuration without num_servers and for every sub-configuration.
     */
    public ArrayList<Map<String, String>> getUiFormattedSubConfigs()
    {
        return _uiFormattedSubConfigs;
    }

    private Object getAuthPropObj(String propKey)
    {
        if(_authPropObjs == null)
            return null;
        return (_authPropObjs.get(propKey));
    }

    public ArrayList<HttpAuthConfig> getSubConfigs()
    {
        return _subConfigs;
    }

    private void setAuthPropObjs()
    {
        // Fresh maps on each call, so values and errors reflect only the current _allPropObjs.
        _authPropObjs = new Hashtable<String, Object>();
        _propObjLoadErrs = new Hashtable<String, String>();
        
        // Required keys are checked first and report errors; the optional suppress key is added
        // silently when present.
        authPropObjsIteration(_propKeys, true);
        // LOGIN_PROMPT_SUPPRESS is an optional auth parameter
        authPropObjsIteration(OPTIONAL_AUTH_PARAMS, false);
    }

    private void authPropObjsIteration(String[] propKeys,
                                       boolean bFailIfNotFound)
    {
        if((propKeys == null) || (propKeys.length == 0)) {
            return;
        }
        
        for(String propKey : propKeys) {
            
            // For type ldap, key host and configuration 2 this builds auth.type.ldap.host.2; the
            // root uses auth.type.ldap.host.
            String key = PROP_KEY_PREFIX + _authType + "." + propKey;
            
            if(_configNum > 0) {
                key += "." + _configNum;
                }

            // Properties with empty values were never put into _allPropObjs, so they count as
            // missing here.
            Object propObj = _allPropObjs.get(key);
            
            if(propObj != null) {
                
                _authPropObjs.put(propKey, propObj);
            }
            else if(bFailIfNotFound == true) {
                
                _propObjLoadErrs.put(key, DEFAULT_LOAD_ERR_MSG);
            }
        }
    }
    
    private void setSubConfigs(int numSubConfigs)
        throws InitializationException
    {
        String[] subConfPropKeys = getSubConfPropKeys();
        
        if(null == subConfPropKeys) {
            return;
        }
        
        // Sub-configurations are numbered from 1 to numSubConfigs; zero or a negative count builds
        // none.
        for(int i=1; i<=numSubConfigs; i++) {

            // These are not cached in _authConfigs, and because their number is above 0 they never
            // build sub-configurations of their own.
            HttpAuthConfig authConfig = 
                new HttpAuthConfig(_authType, subConfPropKeys, i);

            _subConfigs.add(authConfig);
        }
    }

    /**
     * Gets the base authentication property labels for GUI display, for the current module,
     * iterates through that list as well as calls which build and display the authentication
     * property values.
     */
    private void setUiLabels()
    {
        int numKeys = _propKeys.length;
        String formattedValue = null;

        for(int i = 0; i < numKeys; i++) {

            String key = _propKeys[i];
            String formattedKey = formatPropertyKey(_propKeys[i]);
            
            // Password values are masked and always listed, even when the property is missing.
            if(formattedKey.contains(PWD_UI_LABEL)) {

                formattedValue = PASSWORD_UI_LABEL;
            }
            else {

                Object value = getAuthPropObj(key);
                formattedValue = formatPropertyValue(value);
            }

            // Missing non-password properties get no label and do not appear in any GUI
            // collection.
            if(formattedValue != null) {
                _uiFormattedPropKeys.add(formattedKey);
                _propKeyUiLabels.put(key, formattedKey);
                // Two keys that format to the same label would both appear in the list, but the
                // second value replaces the first in this map.
                _uiFormattedAuthProps.put(formattedKey, formattedValue);
            }
        }
    }

    private void setUiFormattedSubConfigs()
    {
        if(_subConfigs == null || _uiFormattedSubConfigs == null) {

            return;
        }

        Iterator<HttpAuthConfig> iterator =
            _subConfigs.iterator();
        
        while(iterator.hasNext()) {
            
            HttpAuthConfig authConfig =
                iterator.next();

            // Each entry is the sub-configuration's own map of formatted labels to values.
            _uiFormattedSubConfigs.add(authConfig.getUiFormattedAuthProps());
        }
    }
    
    /**
     * Returns the instance nicely formatted for output when it is logged.
     */
    public String toString()
    {
        return super.toString() + " for authentication type: " + _authType;
    }
    
    public String formatPropertyValue(Object value)
    {
        return formatPropertyValueForAuthType(value);
    }

    /**
     * Returns null for keys that got no label in setUiLabels, such as missing non-password
     * properties.
     */
    public String getFormattedPropertyKey(String key)
    {
        String formattedKey = null;
        
        if(_propKeyUiLabels != null) {

            formattedKey = _propKeyUiLabels.get(key);
        }
        
        return formattedKey;
    }

    private String formatPropertyKey(String key)
    {
        return formatPropertyKeyForAuthType(key);
    }
    
    /**
     * This method is used to transform authentication property labels to
     * those presented in the GUI
     * @param key
     * @return the formatted label, or null if the key has no tokens
     */
    private static String formatPropertyKeyForAuthType(String key)
    {
        // Substitute substrings from an authentication scheme property label
        // with alternative labels for the GUI
        StringBuilder formattedKey = new StringBuilder();

        // For num_servers the tokens are num and servers, giving Number of Servers:, and ldap_url
        // gives Ldap URL:.
        StringTokenizer tokenizer = new StringTokenizer(key, "_");
        
        while(tokenizer.hasMoreTokens()) {
          
            String token = tokenizer.nextToken();
            
            if(token.equalsIgnoreCase("impl")) {

                token = IMPL_UI_LABEL;
            }
            else if(token.equalsIgnoreCase("num")) {

                token = NUM_UI_LABEL;
            }
            else if(token.equalsIgnoreCase("pwd")) {

                token = PWD_UI_LABEL;
            }
            else if(token.equalsIgnoreCase("priv")) {

                token = PRIV_UI_LABEL;
            }
            else if(token.equalsIgnoreCase("deref")) {

                token = DEREF_UI_LABEL;
            }
            else if(token.equalsIgnoreCase("fdn") ||
                    token.equalsIgnoreCase("url") ||
                    token.equalsIgnoreCase("ssl")) {

                token = token.toUpperCase();
            }
            else {
            
                // Only the first character is raised; the rest of the token keeps its case.
                token = Character.toUpperCase(token.charAt(0))
                    + token.substring(1, token.length());
            }

            formattedKey.append(token+" ");
        }
        
        if(formattedKey.length() > 0) {
        
            String result = formattedKey.toString().trim();
            
            // The key user_account is widened to User Account Management.
            if(result.equals("User Account")) {
                
                result += " Management";
            }

            // A trailing colon is added to every non-empty label; a key made only of underscores
            // yields null.
            return result + ":";
        }
        else {

            return null;
        }
    }

    private static String formatPropertyValueForAuthType(Object value)
    {
        if(value == null) {

            return null;
        }
        
        String formattedValue = null;

        // For example Boolean true becomes True, a class shows its full name, an Integer or URL
        // its toString, and plain words are capitalized.
        if(value instanceof Boolean) {
        
            formattedValue = value.toString();
            formattedValue = toTitleCase(formattedValue);
        }
        else if(value instanceof Class) {

            formattedValue = ((Class) value).getName();
        }
        else if(value instanceof String) {
        
            formattedValue = (String) value;
            if(formattedValue.contains("://") == false) {
            
                formattedValue = toTitleCase(formattedValue);
            }
        }
        else {

            formattedValue = value.toString();
        }
        
        return formattedValue.trim();
    }
    
    private static String toTitleCase(String string)
    {
        // Upper-cases only the first character, so the input must be non-empty.
        String titleString = Character.toUpperCase(string.charAt(0))
            + string.substring(1, string.length());
    
        return titleString;
    }

    public static String getDisplayAuthType()
    {
        return getDisplayAuthType(HttpAuthManager.getAuthType());
    }

    public static String getDisplayAuthType(String selectedAuthType)
    {
        String displayAuthType = null;
        
        // Compares against the types reported by fresh module instances; any other type is shown
        // upper-cased.
        if(selectedAuthType.equals((new LDAPAuthModule()).getAuthType())) {
            
            displayAuthType = LDAP_DISPLAY;
        }
        else if(selectedAuthType.equals((new BaseAuthenticationModule()).getAuthType())) {
            
            displayAuthType = BB_DISPLAY;
        }
        else if(selectedAuthType.equals((new ExternalAuthModule()).getAuthType())) {
            
            displayAuthType = WEBSERVER_DISPLAY;
        }
        else {
            
            displayAuthType = selectedAuthType.toUpperCase();
        }
       
        return displayAuthType;
    }
    
    private String[] getSubConfPropKeys()
    {
        return _subConfPropKeys;
    }
    
    private void setSubConfPropKeys()
    {
        LDAPAuthModule ldapModule = new LDAPAuthModule();
        
        if(_authType.equals(ldapModule.getAuthType())) {
            
            setSubConfPropKeys(LDAPServerConfig.LDAP_SERVER_PROP_KEYS);
        }
    }
    
    private void setSubConfPropKeys(String[] keys)
    {
        _subConfPropKeys = keys;
    }
    
    /**
     * Converts the raw configuration property values into typed objects.
     * @return Map an unordered collection of the authentication properties.
     */
    private static Map<String, Object> getPropertiesObjects()
    {
        Map<String, Object> propObjs = new Hashtable<String, Object>();
        
        // Every key in the file is converted, whatever its prefix; instances later select their
        // own keys.
        Enumeration<Object> propKeys = _configProperties.keys();
        String key = null;
        String value = null;
        Object obj = null;
        
        while(propKeys.hasMoreElements()) {

            key = (String) propKeys.nextElement();

            value = _configProperties.getProperty(key);
            
            obj = getPropertiesObject(value);
            
            // Empty values convert to null and are left out, so the key behaves as if it were
            // absent.
            if(null != obj) {
                
                propObjs.put(key, obj);
            }
        }
        
        return propObjs;
    }

    private static Object getPropertiesObject(String propValue)
    {
        if((null == propValue) || (propValue.length() <= 0)) {
            
            return null;
        }

        // compare as boolean:

        propValue = propValue.trim();
            
        // Boolean.valueOf returns FALSE for any other string, so false is accepted only when the
        // text really is false, ignoring case.
        Object obj = Boolean.valueOf(propValue);

        if(obj.equals(Boolean.TRUE) ||
           propValue.equalsIgnoreCase(Boolean.FALSE.toString())) {

            return obj;
        }

        // compare as numerical (integer):

        try {
            // A value like 389 becomes an Integer; values that fail as integers go on to the URL
            // check.
            obj = Integer.valueOf(propValue);
            return obj;
        }
        catch(NumberFormatException nfe) {
            // ignore
        }

        // compare as URL, then class, otherwise keep the string:

        try {

            // A string with a supported scheme, such as an http address, becomes a URL.
            obj = new URL(propValue);
        }
        catch(MalformedURLException mue) {

            try {

                // Class.forName loads the named class, so an impl value like a module class name
                // becomes a Class that initAuthConfigs can instantiate; anything else stays a
                // String.
                obj = Class.forName(propValue);
            }
            catch(ClassNotFoundException cnfe) {

                obj = propValue;
            }
        }

        return obj;
    }
    
    /**
     * Method returns the properties found in the file provided.  The format of the
     * file should be the same as any other Java properties file.
     */
    public static Properties getConfigProperties(File configFile)
         throws InitializationException
    {
        InputStream iStream = null;

        try {
            
            // A missing file in the Blackboard directory falls back to the copy on the classpath.
            if(configFile != null && configFile.exists()) {
                
                iStream = new FileInputStream(configFile);
            }
            else {

                iStream = HttpAuthConfig.class.getResourceAsStream(getClassPathConfigFileName());
            }
        }
        catch(Exception e) {
            
            throw new InitializationException(
                    "Load of " + getConfigFileName() + " file failed.", e);
        }

        // getResourceAsStream returns null when no classpath copy exists either.
        if(iStream == null) {

            throw new InitializationException(
                    "Configuration file " + getConfigFileName() + " was not found.");
        }
    
        Properties authProperties = new Properties();
        FileUtil.addPropertiesFromStream(authProperties, iStream);
        
        return authProperties;
    }

    private static File getDefaultConfigFile()
        throws InitializationException
    {
        ConfigurationService configService =
            ConfigurationServiceFactory.getInstance();

        if(configService == null) {

            throw new InitializationException("Configuration service unavailable.");
        }

        File bbDir = configService.getBlackboardDir();

        // Resolves to <blackboard dir>/config/authentication.properties.
        return new File(bbDir, getConfigFileName());
    }

    private static String getConfigFileName()
    {                
        String configFileName = getRelativeConfigFileName();

        // The relative name is never empty, so this always yields
        // config/authentication.properties, which is used both as the file path and in error
        // messages.
        return ((configFileName != null) && (configFileName.length() > 0))
            ? CONFIG_DIR + configFileName
            : null;
        
    }
    
    private static String getRelativeConfigFileName()
    {
        return "/" + DEFAULT_CONFIG_FILE_NAME;  
    }
    
    private static String getClassPathConfigFileName()
    {
        // Gives the absolute classpath resource name /config/authentication.properties.
        return "/" + CONFIG_DIR + "/" + DEFAULT_CONFIG_FILE_NAME;
    }
}
