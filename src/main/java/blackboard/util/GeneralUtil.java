package blackboard.util;

import blackboard.data.registry.SystemRegistryUtil;
import blackboard.data.user.User;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.memory.PanicRoom;
import blackboard.util.memory.Panicable;

import com.google.common.primitives.Ints;

import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.ProxyHost;

/**
 * Miscellaneous utilities
 */
public class GeneralUtil
{
  /**
   * Registry key under which the generated installation id is stored; changing it makes every
   * existing installation mint a new id.
   */
  private static final String  SYSTEM_INSTALLATION_ID_KEY     = "blackboard.util.GeneralUtil.SYSTEM_INSTALLATION_ID";
  private static final String  SYSTEM_INSTANCE_NAME_KEY       = "register_name";
  private static final String  SYSTEM_ADMIN_EMAIL_KEY         = "sysadmin_email_designate";
  private static final String  INSTITUTION_KEY                = "local_institution_name";
  private static final String  RELEASE_NUMBER_KEY             = "release_number";

  /**
   * Lazily created outbound proxy settings.
   */
  private static ProxyServerBean PROXY = null;

  /**
   * Null until initializeDevFeatures runs; isDevelopmentFeatureEnabled then reports every feature
   * as disabled.
   */
  protected static Set<String> _devFeatures = null;

  protected static File _blackboardRootDir = null;

  public static long LAST_B2_STARTUP_TIME = 0;
  
  public static boolean WAITING_FOR_PENDING_SERVLET_STARTUP = false;

  /**
   * Outbound proxy server settings parsed from the configured proxy URL.
   */
  static final class ProxyServerBean {
    /**
     * False when the configured URL is null or empty, in which case server and port are left as
     * given.
     */
    boolean enabled = false;

    String server;

    int port = -1;

    private ProxyServerBean()
    {
      this(ConfigurationServiceFactory.getInstance()
          .getBbProperty("bbconfig.appserver.outboundproxy.url"));
    }

    ProxyServerBean(String proxyUrl)
    {
      server = proxyUrl;
      enabled = StringUtil.notEmpty(server);

      if (enabled)
      {
        server = server.trim();
        // Only a colon within the leading scheme is treated as a protocol separator; the
        // substring(index + 3) below assumes it is followed by "//".
        int index = server.indexOf(":");
        if (index != -1) // look for http:// or https://
        {
          String protocol = server.substring(0, index);

          if (protocol.equalsIgnoreCase("http") || protocol.equalsIgnoreCase("https"))
          {
            server = server.substring(index + 3);
          }
        }

        // now try port
        String strPort = "";

        index = server.lastIndexOf(":");
        if (index != -1)
        {
          strPort = server.substring(index + 1);
          server = server.substring(0, index);
        }

        // With no port in the URL strPort stays empty, the parse fails, and port keeps -1 while
        // the proxy stays enabled.
        try
        {
          port = Integer.parseInt(strPort);
        }
        catch (NumberFormatException e)
        {
          LogServiceFactory.getInstance().logWarning("Invalid port number specified for proxy server: " + server);
        }
      }
    }
  }

  /**
   * Returns the system installation id, creating and storing a new one if none exists yet.
   *
   * @return String - returns the system ID.
   */
  public static synchronized String getSystemInstallationId()
  {
    // Synchronized so two concurrent first callers cannot each generate and store a different id.
    String systemId = SystemRegistryUtil.getRawString(SYSTEM_INSTALLATION_ID_KEY, null);
    if (systemId == null)
    {
      systemId = UuidFactory.createUuid();
      SystemRegistryUtil.setString(SYSTEM_INSTALLATION_ID_KEY, systemId);
    }
    return systemId;
  }

  /**
   * Returns the system name
   *
   * @return String - returns the system name.
   */
  public static String getSystemInstanceName()
  {
    return SystemRegistryUtil.getPersistentString(SYSTEM_INSTANCE_NAME_KEY, "");
  }

  /**
   * Returns the email address of the administrator user, falling back to the
   * system admin email and finally to a fixed no-reply address.
   *
   * @return String - returns the admin email.
   */
  public static String getAdminEmail()
  {
    String adminEmailAddress = null;
    try
    {
      // The lookup runs in a privileged block so that the caller's own permissions do not limit
      // the database load.
      User admin = AccessController.doPrivileged(new PrivilegedExceptionAction<User>() {
        @Override
        public User run() throws Exception
        {
          UserDbLoader userDbLoader = UserDbLoader.Default.getInstance();
          return userDbLoader.loadByUserName("administrator");
        }
      });      
      // A null admin user lands in the generic catch below and falls through to the fallbacks.
      adminEmailAddress = admin.getEmailAddress();
      
    }
    catch (PrivilegedActionException e)
    {
      Throwable cause = e.getCause();
      LogServiceFactory.getInstance().logError("PrivilegedActionException while fetching admin email", cause);
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError("Error while fetching admin email", e);
    }
    
    // Fallback order: administrator's address, then the stored sysadmin address, then a fixed
    // no-reply address, so the result is never empty.
    if (StringUtil.isEmpty(adminEmailAddress))
    {
      LogServiceFactory.getInstance().logWarning("No admin user email address defined, falling back to sysadmin_email_designate");
      adminEmailAddress = getSystemAdminEmail();
    }
    if (StringUtil.isEmpty(adminEmailAddress))
    {
      LogServiceFactory.getInstance().logError("No sysadmin_email_designate defined either. Falling back to hard-coded no-reply");
      adminEmailAddress = "no-reply@mail.example";
    }
    return adminEmailAddress;
  }

  /**
   * Returns the saved system admin email.
   *
   * @return String - returns the system email.
   */
  public static String getSystemAdminEmail()
  {
    return SystemRegistryUtil.getPersistentString(SYSTEM_ADMIN_EMAIL_KEY, "");
  }

  /**
   * Returns the saved institution name
   *
   * @return String - returns the institution name.
   */
  public static String getLocalInstitutionName()
  {
    return SystemRegistryUtil.getString(INSTITUTION_KEY, "");
  }

  /**
   * Returns the release number
   *
   * @return String - returns the release number.
   */
  public static String getReleaseNumber()
  {
    return SystemRegistryUtil.getString(RELEASE_NUMBER_KEY, "");
  }

  /**
   * Returns the market product version
   *
   * @return String - always an empty string.
   */
  public static String getMarketProductVersion()
  {
    return "";
  }

  public static boolean isProductionRest()
  {
    // Any value other than "true" (ignoring case), including an unset property, gives false.
    return Boolean.valueOf(ConfigurationServiceFactory.getInstance()
        .getBbProperty("bbconfig.rest.production.mode"));
  }

  public static boolean isTrialSiteEnabled()
  {
    return Boolean.valueOf(ConfigurationServiceFactory.getInstance()
        .getBbProperty("bbconfig.trial.site.enabled"));
  }

  public static String getTrialSiteSupportEmail()
  {
    return ConfigurationServiceFactory.getInstance()
        .getBbProperty("bbconfig.trial.site.support.email");
  }
  
  /**
   * Returns a formatted time string to be used for auto log file renaming.
   * Format: yyyyMMddhhmmss
   */
  public static String logFileTimeStamp()
  {
    // "hh" is the 12-hour clock, so stamps from morning and afternoon at the same hour are
    // identical.
    return new SimpleDateFormat("yyyyMMddhhmmss").format(new Date());
  }
  
  private static ProxyServerBean getProxyServerBean()
  {
    // Unsynchronized lazy init; concurrent first calls may each build a bean, which is harmless
    // because both read the same property.
    if (null == PROXY)
    {
      PROXY = new ProxyServerBean();
    }
    return PROXY;
  }
  
  public static void setProxyServer()
  {
    setProxyServer(getProxyServerBean());
  }

  /**
   * Sets the JVM-wide http and https proxy system properties from the given
   * proxy settings, if a proxy is configured.
   *
   * @param proxy the proxy settings
   */
  static void setProxyServer(ProxyServerBean proxy)
  {
    if (proxy.enabled)
    {
      // These set JVM-wide properties, so they affect every connection in the process, not just
      // one client.
      System.setProperty("http.proxyHost", proxy.server);
      System.setProperty("https.proxyHost", proxy.server);
      if (proxy.port != -1)
      {
        System.setProperty("http.proxyPort", String.valueOf(proxy.port));
        System.setProperty("https.proxyPort", String.valueOf(proxy.port));
      }
    }
  }
  /**
   * Configures the given client to use the outbound proxy, if one is configured.
   *   
   * @param client the client to configure
   */
  public static void setProxyServer(HttpClient client)
  {
    ProxyServerBean proxy = getProxyServerBean();
    if (proxy.enabled)
    {
      ProxyHost host = new ProxyHost(proxy.server, proxy.port);
      client.getHostConfiguration().setProxyHost(host);
    }
  }

  public static int safeParseInt(String text, int defaultValue)
  {
    if (null != text)
    {
      // tryParse returns null instead of throwing on malformed or out-of-range text, so overflow
      // also yields defaultValue.
      Integer result = Ints.tryParse(text);
      if (null != result)
      {
        return result.intValue();
      }
    }
    return defaultValue;
  }
  
  /**
   * Static inner class to implement Panicable.
   */
  public static class DevFeaturesPanicRoom implements Panicable
  {
    @Override
    public void cleanupOnLowMemory()
    {
      // Cleared before rebuilding so the old set can be collected; the file is then reread into a
      // fresh set.
      _devFeatures = null;
      GeneralUtil.configureDevFeatures();
    }    
  }

  /**
   * Initialize the developer features list if it hasn't
   * already been initialized.
   * The root directory is cached and set up as a panic room.
   */
  public static void initializeDevFeatures(ConfigurationService config)
  {
    // Not synchronized; concurrent first calls may register more than one panic room.
    if (_devFeatures == null)
    {
      _blackboardRootDir = config.getBlackboardDir();

      PanicRoom.getInstance().registerMemoryPanic(new DevFeaturesPanicRoom());
      
      GeneralUtil.configureDevFeatures();
    }
  }

  
  /**
   * Configure the developer features list.
   */
  private static void configureDevFeatures()
  {
    File devFeaturesFile = new File(_blackboardRootDir, "config/dev_features.txt");

    try
    {
      // The set is built from the file's lines as FileUtilEx returns them; lookups lowercase the
      // feature name, so entries must be lowercase to match.
      _devFeatures = new HashSet<String>(FileUtilEx.readLinesFromFile(devFeaturesFile, false, true));
    }
    catch (IOException e)
    {
      // a missing or unreadable file means no developer features
      _devFeatures = new HashSet<String>();
    }
  }

  /**
   * See if a particular developer feature is enabled.
   * @param feature - the name of the feature (case insensitive)
   * @return true if the feature is listed
   */
  public static boolean isDevelopmentFeatureEnabled(String feature)
  {
    if (_devFeatures != null)
    {
      // A null feature throws NullPointerException here.
      return _devFeatures.contains(feature.toLowerCase());
    }

    return false;
  }
  
  static Set<String> getDevFeatures()
  {
    return _devFeatures;
  }

}
