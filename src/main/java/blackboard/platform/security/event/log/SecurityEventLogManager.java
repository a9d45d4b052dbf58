package blackboard.platform.security.event.log;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.platform.security.event.SecurityEvent;
import blackboard.platform.security.event.SecurityEventManager;
import blackboard.platform.security.event.SecurityEventType;
import blackboard.platform.security.event.codes.SecurityEventCode;
import blackboard.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Manages logging for security events.
 * 
 */
public class SecurityEventLogManager
{
  /**
   * Used to get the SecurityEventLogManager.
   */
  public static final IFactory<SecurityEventLogManager> Factory = SingletonFactory.getFactory(new SecurityEventLogManager());

  @SuppressWarnings("nls")
  private static final String SECURE_LOGFILE = "logs/bb-security-log.txt";

  /**
   * List of all event codes that should ALWAYS be logged to the security log file.
   */
  @SuppressWarnings("nls")
  private static final SecurityEventCode[] SECURE_CODE_LIST =
  { SecurityEventCode.MaliciousFileDetected, SecurityEventCode.MaliciousFileDeleted, SecurityEventCode.MaliciousFileScanStart, SecurityEventCode.MaliciousFileScanEnd,
      SecurityEventCode.InvalidXSSNonce, SecurityEventCode.InvalidUrlRedirect, SecurityEventCode.UrlRedirectWhitelistAdd, SecurityEventCode.UrlRedirectWhitelistRemove,
      SecurityEventCode.InvalidResourceLink, SecurityEventCode.ESAPIB2Missing, SecurityEventCode.InvalidInlineReceipt, SecurityEventCode.WhitelistViolation,
      SecurityEventCode.InvalidInputDetected, SecurityEventCode.InvalidPkIdDetected, SecurityEventCode.ProblemProcessingFile, SecurityEventCode.ResourceForbidden,
      SecurityEventCode.UnauthorizedAccessAttempted };

  /**
   * The map is keyed by numeric event code, and several codes may share one logger instance.
   */
  private Map<Integer, SecurityEventLogger> _loggers;
  {
    _loggers = new HashMap<Integer, SecurityEventLogger>();
  }

  // register static block
  static
  {
    // register all predefined events that should ALWAYS be logged
    SecurityEventLogManager mgr = Factory.getInstance();
    SecurityEventManager eMgr = SecurityEventManager.Factory.getInstance();
    for (SecurityEventCode code : SECURE_CODE_LIST)
    {
      try
      {
        mgr.registerLogger(eMgr.getType(code), getLogName());
      }
      catch (BbSecurityException e)
      {
        // log exception
        @SuppressWarnings("nls")
        String msg = "Failed to register logger with code [%d] due to exception";
        LogServiceFactory.getInstance().logError(String.format(msg, code.getCode()), e);
      }
    }
  }

  /**
   * Returns the default log file name.
   * 
   * @return name of the log file
   */
  public static String getLogName()
  {
    return SECURE_LOGFILE;
  }

  /**
   * Logs a SecurityEvent using its associated log.
   * 
   * @see blackboard.platform.security.event.log.SecurityEventLogger#logSecurityEvent
   */
  public void logSecurityEvent(SecurityEvent event)
  {
    SecurityEventLogger logger = getLogger(event);
    // A logger whose name is still null is treated as unregistered, and the event goes to the
    // general error log instead.
    if (logger != null && !StringUtil.isEmpty(logger.getLogName()))
      logger.logSecurityEvent(event);
    else
    {
      // log exception
      @SuppressWarnings("nls")
      String msg = "Failed to log SecurityEvent due to missing log registration [%s]";
      LogServiceFactory.getInstance().logError(String.format(msg, event.toString()));
    }
  }

  /**
   * Register a logger for an event type. Only one logger will be registered per event code.
   * 
   * @param type
   *          security event type to register
   * @param logName
   *          log file name to use for this type. If the log file name is already assigned to another event type it will
   *          be reused for this event type. If empty nothing is registered.
   */
  public void registerLogger(SecurityEventType type, String logName) throws BbSecurityException
  {
    if (StringUtil.isEmpty(logName))
      return;

    int code = type.getCode();
    SecurityEventLogger logger = null;
    // Reusing a logger that already writes to the same file means one flush closes that file for
    // every code sharing it.
    if (!_loggers.containsKey(code))
    {
      // check for existing logger using the log name (simplifies flush)
      for (SecurityEventLogger lgr : _loggers.values())
      {
        if (logName.equals(lgr.getLogName()))
        {
          logger = lgr;
          break;
        }
      }

      if (logger == null)
        logger = new SecurityEventLogger(logName);

      _loggers.put(code, logger);
    }
    else
    {
      logger = _loggers.get(code);
      // An existing logger whose name is already set throws BbSecurityException here, even when
      // the same name is passed again.
      logger.setLogName(logName);
    }
  }

  /** Unregister a logger so it no longer logs events of this type. */
  public void unregisterLogger(SecurityEventType type)
  {
    int code = type.getCode();
    // Integer.valueOf is used so that remove(Object) is called rather than the index-based
    // List-style overload.
    if (_loggers.containsKey(code))
      _loggers.remove(Integer.valueOf(code));
  }

  /**
   * Get the logger associated with a specific event type.
   * 
   * @return SecurityEventLogger for the event type or null if none registered.
   */
  public SecurityEventLogger getLogger(SecurityEventType type)
  {
    int code = type.getCode();
    return _loggers.get(code);
  }

  /**
   * Get the logger registered for the event's type.
   * 
   * @return SecurityEventLogger to use or null if none registered.
   */
  private SecurityEventLogger getLogger(SecurityEvent event)
  {
    return getLogger(event.getEventType());
  }
}
