package blackboard.platform.config;

import blackboard.base.InitializationException;
import blackboard.data.registry.SystemConfigRegistry;
import blackboard.exec.tcp.TcpServerConfig;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.registry.SystemConfigRegistryDbLoader;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BbLocaleNotFoundException;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.service.ServiceManager;
import blackboard.platform.vxi.data.VirtualHost;
import blackboard.platform.vxi.service.VirtualInstallationManager;
import blackboard.platform.vxi.service.VirtualInstallationManagerFactory;
import blackboard.util.FileUtil;
import blackboard.util.GeneralUtil;
import blackboard.util.ProxyUtil;
import blackboard.util.StringUtil;

import com.xythos.exec.ExecFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Implementation of the ConfigurationService interface.
 *
 */
public class DefaultConfigurationServiceImpl implements ConfigurationService
{
  private static final String DEFAULT_CHARSET = "UTF-8";

  private Properties _config;

  private File       _tempDir;
  private File       _blackboardRootDir;
  private File       _sharedContentDir;

  private final Map<String, Properties> _customProperties = new HashMap<String, Properties>();

  /**
   * Cached once set to a non-empty value; a later call returns it without re-validating.
   */
  private String _safeCharset = null;

  private Calendar _bbconfigModifiedDate;

  private static final String THEMES_DIR = "images/ci/sets"; //$NON-NLS-1$

  /**
   * Constructor.
   */
  public DefaultConfigurationServiceImpl()
  {

  }

  public Properties getBbProperties()
  {
    return _config;
  }

  public String getBbProperty(String key)
  {
    return _config.getProperty(key);
  }

  public String getBbProperty(String key, String defaultIfNotFound)
  {
    return _config.getProperty(key, defaultIfNotFound);
  }

  /* (non-Javadoc)
   * @see blackboard.platform.config.ConfigurationService#getDefaultEncoding()
   */
  public String getDefaultEncoding()
  {
    // UTF-8 is always supported by the JVM, so the fallback in the catch assigns the same value
    // and only the log line differs.
    if (StringUtil.isEmpty(_safeCharset))
    {
      _safeCharset = DEFAULT_CHARSET;

      // validate encoding and update if necessary
      try
      {
        ("test").getBytes(_safeCharset);
      }
      catch (UnsupportedEncodingException e)
      {
        String msg = "Specified character encoding, " + _safeCharset + ", is not a supported encoding."; //$NON-NLS-1$ //$NON-NLS-2$
        LogServiceFactory.getInstance().logError(msg, e);
        _safeCharset = DEFAULT_CHARSET;
      }
    }
    return _safeCharset;
  }

  /* (non-Javadoc)
   * @see blackboard.platform.config.ConfigurationService#getBlackboardDir()
   */
  public File getBlackboardDir()
  {
    return _blackboardRootDir;
  }

  /* (non-Javadoc)
   * @see blackboard.platform.config.ConfigurationService#getSharedContentDir()
   */
  public File getSharedContentDir()
  {
    return _sharedContentDir;
  }

  /* (non-Javadoc)
   * @see blackboard.platform.config.ConfigurationService#getSystemThemesDir()
   */
  public File getSystemThemesDir()
  {
    // Resolved against the root directory on every call, so the directory is recreated if it was
    // removed since the last call.
    File systemThemesDir = new File(_blackboardRootDir, "webapps/content/" + THEMES_DIR); //$NON-NLS-1$

    if (!systemThemesDir.exists())
    {
      try
      {
        FileUtil.makeDir(systemThemesDir);
      }
      catch (IOException e)
      {
        String msg = "The system themes base directory " + systemThemesDir.getAbsolutePath() + " could not be created."; //$NON-NLS-1$ //$NON-NLS-2$
        LogServiceFactory.getInstance().logError(msg, e);
        // Returns null rather than throwing when creation fails, so callers must check the result.
        systemThemesDir = null;
      }
    }
    return systemThemesDir;
  }

  /* (non-Javadoc)
   * @see blackboard.platform.config.ConfigurationService#getLocaleDir(boolean)
   */
  public File getLocaleDir(boolean isEditable)
  {
    // Editable locale files live under the shared content directory; read-only ones live under the
    // webapps content tree of the root directory.
    File localeDir = isEditable ? //
        new File(_sharedContentDir, "locale") : new File(_blackboardRootDir, "webapps/content/locale"); //$NON-NLS-1$ //$NON-NLS-2$
    if (!localeDir.exists())
    {
      try
      {
        FileUtil.makeDir(localeDir);
      }
      catch (IOException e)
      {
        String msg = "The locales base directory " + localeDir.getAbsolutePath() + " could not be created."; //$NON-NLS-1$ //$NON-NLS-2$
        LogServiceFactory.getInstance().logError(msg, e);
        // Null signals that the directory could not be created; the failure is only logged.
        localeDir = null;
      }
    }
    return localeDir;
  }

  /* (non-Javadoc)
   * @see blackboard.platform.config.ConfigurationService#getLocaleDir(java.lang.String)
   */
  public File getLocaleDir(String localeCode)
  {
    BbLocale locale = null;
    try
    {
      // An unknown code leaves locale null, which is then passed on to the BbLocale overload.
      locale = LocaleManagerFactory.getInstance().getLocale(localeCode);
    }
    catch (BbLocaleNotFoundException e)
    {
      // locale not found
    }
    return getLocaleDir(locale);
  }

  /* (non-Javadoc)
   * @see blackboard.platform.config.ConfigurationService#getLocaleDir(blackboard.platform.intl.BbLocale)
   */
  public File getLocaleDir(BbLocale locale)
  {
    return getLocaleDir(locale != null && locale.getIsEditable());
  }

  /**
   * Method to resolve a relative path to the full path of the installation.
   */
  public File resolveFile(String relativePath) throws InitializationException
  {
    return resolveFile(relativePath, false);
  }

  /**
   * Method to resolve a relative path to the full path of the installation.
   */
  public File resolveFile(String relativePath, boolean bMustExist) throws InitializationException
  {
    try
    {
      // A missing file surfaces as InitializationException only when bMustExist is true; otherwise
      // the unresolved File is returned.
      return FileUtil.resolveFile(getBlackboardDir(), relativePath, bMustExist);
    }
    catch (FileNotFoundException e)
    {
      throw new InitializationException(e);
    }
  }

  /**
   * Method to resolve a relative path to the full path of the shared installation.
   */
  public File resolveSharedFile(String relativePath, boolean bMustExist) throws InitializationException
  {
    try
    {
      return FileUtil.resolveFile(getSharedContentDir(), relativePath, bMustExist);
    }
    catch (FileNotFoundException e)
    {
      throw new InitializationException(e);
    }
  }

  /*
   * @see blackboard.platform.config.ConfigurationService#getTempDir()
   */
  public File getTempDir() throws IOException
  {
    // Created lazily and cached; if mkdirs fails nothing is cached, so the next call retries.
    if (_tempDir == null)
    {
      File tempDir = new File(getBlackboardDir(), "_temp"); //$NON-NLS-1$
      if (!tempDir.exists() && !tempDir.mkdirs())
      {
        throw new IOException("Unable to create directory " + tempDir); //$NON-NLS-1$
      }
      _tempDir = tempDir;
    }
    return _tempDir;
  }

  /*
   * @see blackboard.platform.config.ConfigurationService#createTempFile()
   */
  public File createTempFile() throws IOException
  {
    // The generated name is unique within the temp directory, e.g. "bbb" plus random digits plus
    // ".tmp"; the file is not deleted automatically.
    return File.createTempFile("bbb", ".tmp", getTempDir()); //$NON-NLS-1$ //$NON-NLS-2$
  }

  /* (non-Javadoc)
   * @see blackboard.platform.config.ConfigurationService#getConfiguredFile(java.lang.String, boolean)
   */
  public File getConfiguredFile(String propertyName, boolean mustExist) throws InitializationException
  {
    // Read from the wrapped configuration, so the value reflects bb-config.properties and any
    // cluster node overrides loaded during init.
    String relativePath = _config.getProperty(propertyName);

    if (relativePath == null)
    {
      throw new InitializationException("Can't find property in config file: " + propertyName); //$NON-NLS-1$
    }

    return getConfigFile(relativePath, mustExist);
  }

  private File getConfigFile(String relativePath, boolean mustExist) throws InitializationException
  {
    // Whitespace around the value is trimmed, so "  config/x.xml " resolves to root/config/x.xml.
    File configFile = new File(_blackboardRootDir, relativePath.trim());
    // Only checked when mustExist is true; a missing file is otherwise returned as-is.
    if (mustExist && (!configFile.canRead() || !configFile.exists()))
    {
      throw new InitializationException("Can't read file: " + configFile.getAbsolutePath()); //$NON-NLS-1$
    }
    return configFile;
  }

  private List<String> splitString(String rawValue, String separator)
  {
    List<String> values = new LinkedList<String>();

    // Empty tokens are dropped, so "a.xml,,b.xml" yields two entries and a blank value yields
    // none.
    StringTokenizer tokens = new StringTokenizer(rawValue, separator);
    while (tokens.hasMoreTokens())
    {
      values.add(tokens.nextToken().trim());
    }
    return values;
  }

  /* (non-Javadoc)
   * @see blackboard.platform.config.ConfigurationService#getConfiguredFiles(java.lang.String, boolean)
   */
  public File[] getConfiguredFiles(String propertyName, boolean mustExist) throws InitializationException
  {
    String rawFileList = _config.getProperty(propertyName);

    if (rawFileList == null)
    {
      throw new InitializationException("Can't find property in config file: " + propertyName); //$NON-NLS-1$
    }

    List<String> list = splitString(rawFileList, ","); //$NON-NLS-1$
    // An empty or separator-only property gives an empty array, not an exception.
    File[] files = new File[list.size()];

    for (int i = 0; i < list.size(); i++)
    {
      files[i] = getConfigFile(list.get(i), mustExist);
    }
    return files;
  }

  /* ************************************************************ */
  /* methods from Service                                         */
  /* ************************************************************ */
  public void serviceInit(ConfigurationService config)
  {
  }

  /* (non-Javadoc)
   * @see blackboard.platform.config.ConfigurationService#configServiceInit(java.io.File, java.util.Properties)
   */
  public void configServiceInit(File blackboardRootDir, Properties bbServicesProps) throws InitializationException
  {

    try
    {
      // Canonicalized first because every later path, including the temp and locale directories,
      // is built from this root.
      _blackboardRootDir = blackboardRootDir.getCanonicalFile();
    }
    catch (IOException e)
    {
      throw new InitializationException("Bad format for blackboard dir: " + blackboardRootDir.getAbsolutePath()); //$NON-NLS-1$
    }

    // The caller's Properties object is used directly and filled in place until the final wrap.
    _config = bbServicesProps;

    // Build the configured base config path relative to blackboardRootDir
    File bbconfig = new File(_blackboardRootDir, "config/bb-config.properties"); //$NON-NLS-1$

    // Stays 0 when the timestamp cannot be read, giving a modified date at the epoch.
    long lastModified = 0;

    // If bb-config.properties file exists, add its information to the existing
    // _config properties
    InputStream propertiesStream;
    if (bbconfig.exists())
    {
      lastModified = bbconfig.lastModified();
      try
      {
        propertiesStream = new FileInputStream(bbconfig);
      }
      catch (FileNotFoundException e)
      {
        throw new InitializationException(e.toString(), e);
      }
    }
    else
    {
      // file does not exist; load it instead from the classpath as a resource
      try
      {
        Class<?> baseClass = DefaultConfigurationServiceImpl.class;

        // Used only when the file is absent under the root directory; a null stream means the
        // resource is also absent and init fails.
        propertiesStream = baseClass.getResourceAsStream("/config/bb-config.properties"); //$NON-NLS-1$
        if (null == propertiesStream)
        {
          throw new InitializationException("Could not load from bb-config.properties classpath");
        }
        try
        {
          URL resourceUrl = baseClass.getResource("/config/bb-config.properties"); //$NON-NLS-1$
          URLConnection hpCon = resourceUrl.openConnection();
          // A failure here is only logged; loading continues with the stream already opened.
          lastModified = hpCon.getLastModified();
        }
        catch (Exception e)
        {
          String msg = "The last modified date of bb-config.properties cannot be retrived from CLASSPATH."; //$NON-NLS-1$
          LogServiceFactory.getInstance().logError(msg, e);
        }
      }
      catch (Exception exc)
      {
        throw new InitializationException("Could not load from bb-config.properties classpath", exc); //$NON-NLS-1$
      }
    }
    Date date = new Date(lastModified);
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);

    // Must run before configureExecServer and the shared dir lookup, which read keys from this
    // file.
    FileUtil.addPropertiesFromStream(_config, propertiesStream);

    // Runs before the cluster merge, so exec server settings come from the base file; node
    // overrides of those keys do not reach TcpServerConfig.
    configureExecServer();

    // Node settings overwrite base settings of the same name, so the shared dir lookup below sees
    // the node's value.
    mergeClusterNodeSettings();

    ProxyUtil.setProxyServer();

    String sharedContent = _config.getProperty("bbconfig.base.shared.dir"); //$NON-NLS-1$
    // An absolute setting is used as given; otherwise content under the root directory is the
    // default.
    if (StringUtil.notEmpty(sharedContent))
    {
      _sharedContentDir = new File(sharedContent);
    }
    else
    {
      _sharedContentDir = new File(_blackboardRootDir, "content"); //$NON-NLS-1$
    }
    try
    {
      _sharedContentDir = _sharedContentDir.getCanonicalFile();
    }
    catch (IOException e)
    {
      throw new InitializationException("Bad format for content dir: " + sharedContent); //$NON-NLS-1$
    }
    // Stored as a Calendar so serviceStartup can write it to the registry in milliseconds.
    this._bbconfigModifiedDate = cal;

    // See if this is a developer build. If so... do additional initialization
    GeneralUtil.initializeDevFeatures(this);

    // Log the current configuration.
    logCurrentConfiguration();

    // Wrap the configuration so that reads go through an immutable snapshot.
    this._config = new PropertiesEx(_config);
  }

  /**
   * Logs out the current system configuration, if allowed.
   */
  private void logCurrentConfiguration()
  {
    // Don't log out verbose unless system is in verbose logging.
    ServiceManager serviceMgr = ServiceManager.Factory.getInstance();
    // Nothing is built or logged unless verbose logging is on.
    if (!serviceMgr.isVerboseLoggingEnabled())
      return;

    List<String> configRows = new ArrayList<String>();

    // Traverse each config's configuration...
    for (Map.Entry<?, ?> entry : this._config.entrySet())
    {
      // The cast assumes every key is a String, which holds for values loaded from properties
      // files.
      String key = (String) entry.getKey();
      String value = entry.getValue().toString();

      // Don't log out any passwords.
      if (key.contains("password") || key.contains(".pass")) //$NON-NLS-1$ //$NON-NLS-2$
      {
        value = "<not displayed>"; //$NON-NLS-1$
      }

      configRows.add(key + " = " + value); //$NON-NLS-1$
    }

    // Sorted so the log is ordered by key rather than by hash order.
    Collections.sort(configRows);
    serviceMgr.logConfiguration("DefaultConfigurationServiceImpl: Current parameters", configRows); //$NON-NLS-1$
  }

  /**
   * Configure the tcp exec socket server.
   */
  private void configureExecServer()
  {
    // Each value must be present and numeric; a missing or malformed key throws
    // NumberFormatException and aborts init.
    int serverPort = Integer.valueOf(getBbProperty("bbconfig.exec.service.portnumber")); //$NON-NLS-1$
    int numThreads = Integer.valueOf(getBbProperty("bbconfig.appserver.maxthreads")); //$NON-NLS-1$
    long handshake = Long.valueOf(getBbProperty("bbconfig.exec.service.handshake.code")); //$NON-NLS-1$
    long shutdown = Long.valueOf(getBbProperty("bbconfig.exec.service.shutdown.code")); //$NON-NLS-1$
    long invalidReply = Long.valueOf(getBbProperty("bbconfig.exec.service.invalid.handshake.reply")); //$NON-NLS-1$
    long validReply = Long.valueOf(getBbProperty("bbconfig.exec.service.valid.handshake.reply")); //$NON-NLS-1$

    TcpServerConfig.configure(serverPort, numThreads, handshake, shutdown, invalidReply, validReply);

    // set the default exec type based on the setting in the bbconfig.properties file
    String execType = getBbProperty("bbconfig.exec.executor.type"); //$NON-NLS-1$
    ExecFactory.setExecType(execType);
  }

  /**
   * Merge cluster node specific settings; overriding any existing settings with the
   * same property name.
   */
  private void mergeClusterNodeSettings()
  {
    // Read from a JVM system property, not from the loaded configuration; without it no node file
    // is merged.
    String nodeId = System.getProperty("bbconfig.appserver.cluster.id"); //$NON-NLS-1$
    if (StringUtil.isEmpty(nodeId))
    {
      return;
    }

    // The node's file sits under apps/tomcat/cluster/<id>/conf; if it is absent the base settings
    // stand.
    File nodeConfig = new File(_blackboardRootDir, "/apps/tomcat/cluster/" + nodeId + "/conf/bb-config.properties"); //$NON-NLS-1$ //$NON-NLS-2$
    try
    {
      if (nodeConfig.exists())
      {
        InputStream nodeStream = new FileInputStream(nodeConfig);
        FileUtil.addPropertiesFromStream(_config, nodeStream);
      }
    }
    catch (Exception e)
    {
      // A failed merge is logged, not rethrown, so startup continues with base settings only.
      LogServiceFactory.getInstance().logError("Failed to merge cluster node configuration file " + nodeConfig, e); //$NON-NLS-1$
    }
  }

  /** (non-Javadoc)
   * @see blackboard.platform.config.ConfigurationService#getServiceInterface()
   */
  public Class<?> getServiceInterface()
  {
    return ConfigurationService.class;
  }

  /** Store this app server host info in the DB when the app server starts up.
   *
   */
  public void serviceStartup()
  {
    String storeConfig = _config.getProperty("blackboard.service.impl.config.storeConfigToDb"); //$NON-NLS-1$
    // Only the literal value "true" in any case enables storing.
    if (storeConfig == null || !storeConfig.toLowerCase().equals("true")) //$NON-NLS-1$
      return;

    SystemConfigRegistryDbLoader configLoader = null;
    ByteArrayOutputStream outStream = null;
    SystemConfigRegistry sysConfig = null;

    ContextManager ctxMgr = null;
    LogService logService = null;
    String hostName = ""; //$NON-NLS-1$
    try
    {
      ctxMgr = ContextManagerFactory.getInstance();

      // Get the list of virtual installations
      VirtualInstallationManager viMgr = VirtualInstallationManagerFactory.getInstance();
      logService = LogServiceFactory.getInstance();

      // Without any virtual installation there is no context to set, so nothing is stored.
      if (viMgr.getAllVirtualInstallations().isEmpty())
      {
        // no virtual installations so do nothing
        return;
      }

      // Get the fully qualified domain name to use as a VI
      VirtualHost vi = viMgr.getVirtualHost(_config.getProperty("bbconfig.appserver.fullhostname")); //$NON-NLS-1$

      if (null != ctxMgr)
        ctxMgr.setContext(vi);

      // Get an instance of the config loader
      configLoader = SystemConfigRegistryDbLoader.Default.getInstance();

      // Set the last restart date in the properties -- in millisecods!
      _config.setProperty("bbconfig.restart.date", //$NON-NLS-1$
          Long.toString(System.currentTimeMillis()));

      _config.setProperty("bbconfig.modified.date", //$NON-NLS-1$
          Long.toString(this._bbconfigModifiedDate.getTimeInMillis()));
      // Get a byte array output stream to write the properties to
      outStream = new ByteArrayOutputStream();
      // Store the application server configuration to a string
      _config.store(outStream, ""); //$NON-NLS-1$
      // The registry row is keyed by the local host name, so each app server keeps its own record.
      hostName = InetAddress.getLocalHost().getHostName();
      // Get registry from DB or null if there is none
      sysConfig = configLoader.loadByHostName(hostName);
    }
    catch (KeyNotFoundException e)
    {
      // An application server not defined -- Nothing to clean up
    }
    catch (IOException e)
    {
      // An application server not defined -- Nothing to clean up
    }
    catch (Exception e)
    {
      // An error occurred getting the registry system information -- log it and get out
      if (logService != null)
        logService.logError("Error storing app server configuration information", e); //$NON-NLS-1$

      // Returns before the finally below, so any context set above is not released on this path.
      return;
    }

    try
    {
      // If no registry exists create a new one
      if (sysConfig == null)
      {
        // A new registry is created when none was found for this host name.
        sysConfig = new SystemConfigRegistry();
        sysConfig.setHostName(hostName);
      }
      if (outStream != null)
        sysConfig.setBbConfigProps(outStream.toString());

      sysConfig.persist();
    }
    catch (Exception e)
    {
      if (logService != null)
        logService.logError("Error storing configuration information", e); //$NON-NLS-1$
    }
    finally
    {
      // Release the basic context explicitly
      if (null != ctxMgr)
        ctxMgr.releaseContext();
    }
  }

  public void addCustomProperties(String configName, File customConfigFile, boolean mustExist)
      throws InitializationException
  {
    if ((configName == null) || (customConfigFile == null))
    {
      if (mustExist)
      {
        throw new InitializationException("Load of custom property file failed."); //$NON-NLS-1$
      }
      return;
    }

    Properties props = new Properties();

    FileUtil.addPropertiesFromFile(props, customConfigFile, mustExist);

    // A repeated configName replaces the earlier properties.
    _customProperties.put(configName, props);
  }

  public Properties getCustomProperties(String configName, boolean mustExist) throws InitializationException
  {
    Properties props = _customProperties.get(configName);
    if (mustExist && (props == null))
    {
      throw new InitializationException("Load of custom property file failed. ( " + configName + " }"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    // Returns an empty Properties so callers need not check for null; it is not stored.
    if (props == null)
    {
      return new Properties();
    }

    return props;
  }

  public static String HACK_VERSION_DURING_INSTALLATION = null;
}
