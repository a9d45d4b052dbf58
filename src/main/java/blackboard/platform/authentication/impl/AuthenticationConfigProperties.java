package blackboard.platform.authentication.impl;

import blackboard.base.InitializationException;
import blackboard.platform.authentication.EventType;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.FileUtil;

import java.io.File;
import java.util.Properties;

/**
 * Configuration data for the framework can be found in config/internal/bb-auth-config.properties.  This class
 * should be used to access that information.
 */
public class AuthenticationConfigProperties
{
  /**
   * Starts empty so the getters still work when loading fails; each property lookup then returns
   * null and the getters fall back to defaults.
   */
  private static Properties _properties = new Properties();

  private static final String LOG_FILE = "authentication.logdef.logFile";
  private static final String DEFAULT_LOG_FILE = "logs/bb-authentication-log.txt";
  private static final String PAGE_SIZE = "authentication.log.manager.page.size";
  private static final int DEFAULT_PAGE_SIZE = 50;
  private static final String PURGE_LENGTH = "authentication.log.purge.length";
  private static final int DEFAULT_PURGE_LENGTH = 10;

  private static final String LOG_LOGINS_KEY = "authentication.log.login";
  private static final String LOG_FAILED_PW_KEY = "authentication.log.failed_password";
  private static final String LOG_USERNAME_NOT_FOUND_KEY = "authentication.log.username_not_found";
  private static final String LOG_MANUAL_LOGOUT_KEY = "authentication.log.logout_manual";
  private static final String LOG_SESSION_EXPIRE_KEY = "authentication.log.session_expired";
  private static final String LOG_ERROR_KEY = "authentication.log.error";
  private static final String LOG_INFO_KEY = "authentication.log.info";
  private static final String LOG_LOGIN_CREATED_KEY = "authentication.log.login_created";

  private static final boolean DEFAULT_LOG_SWITCH = true;
  private static boolean _log_logins = DEFAULT_LOG_SWITCH;
  private static boolean _log_failed_pw = DEFAULT_LOG_SWITCH;
  private static boolean _log_username_not_found = DEFAULT_LOG_SWITCH;
  private static boolean _log_manual_logout = DEFAULT_LOG_SWITCH;
  private static boolean _log_session_expire = DEFAULT_LOG_SWITCH;
  private static boolean _log_error = DEFAULT_LOG_SWITCH;
  private static boolean _log_info = DEFAULT_LOG_SWITCH;
  private static boolean _log_login_created = DEFAULT_LOG_SWITCH;

  /**
   * A failed load is only logged, leaving empty properties and every log switch true, so class
   * initialization itself never fails on a missing file.
   */
  static
  {
    try
    {
      load();
      // Must run after load(), because the switches are read from the properties it fills in.
      loadLogProperties();
    }
    catch ( InitializationException e )
    {
      LogServiceFactory.getInstance().getDefaultLog().logError( "Error retrieving bb-auth-config.properties file.", e );
    }

  }


  private static void load() throws InitializationException
  {
    File diPropertiesFile = new File( ConfigurationServiceFactory.getInstance().getBlackboardDir() + File.separator
        + "config" + File.separator + "internal" + File.separator, "bb-auth-config.properties" );
    _properties = FileUtil.loadPropertiesFromFile( diPropertiesFile );
  }

  /**
   * Returns the authentication log file name found in the  bb-auth-config.properties file.
   *
   * @return The authentication log file name found in the bb-auth-config.properties file.
   */
  public static String getLogFileName()
  {
    try
    {
      // A missing key falls back to DEFAULT_LOG_FILE, as does a lookup that throws.
      return _properties.getProperty( LOG_FILE, DEFAULT_LOG_FILE );
    }
    catch ( Exception e )
    {
      LogServiceFactory.getInstance()
          .getDefaultLog()
          .logWarning( "Cannot retrieve '" + LOG_FILE + "' from bb-auth-config.properties file.", e );
    }

    return DEFAULT_LOG_FILE;
  }

  /**
   * Gets the page size from bb-auth-config.properties using the key authentication.log.manager.page.size
   *
   * @return The page size from bb-auth-config.properties using the key authentication.log.manager.page.size
   *         returns DEFAULT_PAGE_SIZE if the value cannot be converted to an int.
   */
  public static int getPageSize()
  {
    try
    {
      // A missing key passes null to parseInt, which throws NumberFormatException, so both a
      // missing and a non-numeric value fall back to 50 with a warning.
      return Integer.parseInt( _properties.getProperty( PAGE_SIZE ) );
    }
    catch ( Exception e )
    {
      LogServiceFactory.getInstance()
          .getDefaultLog()
          .logWarning( "Cannot retrieve '" + PAGE_SIZE + "' from bb-auth-config.properties file.", e );
    }

    return DEFAULT_PAGE_SIZE;
  }

  /**
   * Retrieves the value from bb-auth-config.properties using the key authentication.log.purge.length.  This value
   * is the number of days log entries are retained for the scheduled purge.
   * <p />
   * If this value is not found the method returns DEFAULT_PURGE_LENGTH.
   *
   * @return The number of days to retain log entries for the scheduled purge.
   */
  public static int getScheduledPurgeLength()
  {
    try
    {
      // Same as the page size: a missing or non-numeric value logs a warning and falls back to 10
      // days.
      return Integer.parseInt( _properties.getProperty( PURGE_LENGTH ) );
    }
    catch ( Exception e )
    {
      LogServiceFactory.getInstance()
          .getDefaultLog()
          .logWarning( "Cannot retrieve '" + PURGE_LENGTH + "' from bb-auth-config.properties file.", e );
    }

    return DEFAULT_PURGE_LENGTH;
  }

  /**
   * Given the EventType this method determines if it should be written to the log based on the value of the
   * property in bb-auth-config.properties.
   *
   * @param eventType
   *          The event to check the setting for.
   * @return True if the event should be logged based on the properties settings, false otherwise.
   */
  public static boolean logEvent( EventType eventType )
  {
    // Legacy event types share the switch of their current counterpart, so one property controls
    // both.
    switch ( eventType )
    {
      case LegacyLogin:
      case Login:
        return _log_logins;
      case FailedLogin_Password:
        return _log_failed_pw;
      case FailedLogin_Username:
        return _log_username_not_found;
      case LegacyLogout:
      case Logout:
        return _log_manual_logout;
      case LegacySessionExpire:
      case SessionExpire:
        return _log_session_expire;
      case Info:
        return _log_info;
      case Error:
        return _log_error;
      case LoginCreated:
        return _log_login_created;
      default:
        // Event types without their own switch are always logged.
        return true;
    }
  }

  private static boolean getLogProperty( String key )
  {
    // Only a case-insensitive "true" enables logging; a missing key means true, while any other
    // text, including a misspelling, turns logging off.
    return Boolean.valueOf( _properties.getProperty( key, "true" ) );
  }

  private static void loadLogProperties()
  {
    _log_logins = getLogProperty( LOG_LOGINS_KEY );
    _log_failed_pw = getLogProperty( LOG_FAILED_PW_KEY );
    _log_username_not_found = getLogProperty( LOG_USERNAME_NOT_FOUND_KEY );
    _log_manual_logout = getLogProperty( LOG_MANUAL_LOGOUT_KEY );
    _log_session_expire = getLogProperty( LOG_SESSION_EXPIRE_KEY );
    _log_info = getLogProperty( LOG_INFO_KEY );
    _log_error = getLogProperty( LOG_ERROR_KEY );
    _log_login_created = getLogProperty( LOG_LOGIN_CREATED_KEY );
  }
}
