package blackboard.platform.log.impl;

import blackboard.data.user.User;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.platform.security.event.SecurityEvent;
import blackboard.platform.security.event.SecurityEventManager;
import blackboard.platform.security.event.SecurityEventType;
import blackboard.platform.security.event.codes.ISecurityEventCode;
import blackboard.platform.security.event.log.SecurityEventLogManager;
import blackboard.util.ExceptionUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * Utility class for logging security authentication events. Several things:
 * _ Registers logging to a log file on the system for file output
 * _ Registers new {@link SecurityEventType}s appropriate for authentication events
 * _ Provides convenience methods for all the major security events related to authentication
 *
 */

public class SecurityAuthenticationLogger
{
  /**
   * Handles the singleton functionality of the class instance
   */
  private static final class SecurityAuthenticationLoggerHolder
  {
    /**
     * The singleton instance of the logger
     */
    @SuppressWarnings("synthetic-access")
    public static final SecurityAuthenticationLogger INSTANCE = new SecurityAuthenticationLogger();
  }
  
  /**
   * Accessor to singleton global common logger for Blackboard 
   * @return instance 
   */
  public static SecurityAuthenticationLogger getInstance()
  {
    // The holder class is loaded only on first call here, so the instance and its event-type
    // registration are created lazily, and the JVM's class initialization makes that creation
    // happen once.
    return SecurityAuthenticationLoggerHolder.INSTANCE;
  }
  
  /**
   * Package-private constructor for singleton logger
   */
  @SuppressWarnings("synthetic-access")
  /* package */ SecurityAuthenticationLogger()
  {
    // A registration failure is logged and swallowed so that building the singleton never fails;
    // the logging methods stay usable even if a type is missing.
    try
    {
      //register all the SecurityEventTypes appropriate to this entity
      registerSecurityEventType(SecurityAuthenticationEventCode.PasswordSchemaConfigurationChangeSuccess);
      registerSecurityEventType(SecurityAuthenticationEventCode.UserPasswordMigratedSuccess);
    }
    catch(BbSecurityException bbi)
    {
      //log and keep going
      LogServiceFactory.getInstance().logError("Error registering security event handler", bbi);
    }
  }
  
  /**
   * Registers an event type built from the provided event code
   * @param eventCode event code describing the event type
   * @throws BbSecurityException propagated from the {@link SecurityEventManager} registration
   */
  private void registerSecurityEventType(SecurityAuthenticationEventCode eventCode) throws BbSecurityException
  {
    // The event type takes its message, category, severity and status from the code, so an event
    // type and the events fired for it always agree on those values.
    SecurityEventType type = new SecurityEventType(eventCode.getMessage(), (ISecurityEventCode)eventCode, eventCode.getCategory(), eventCode.getSeverity(), eventCode.getStatus());
    registerEventType(type);
  }
  
  
  /**
   * Registers the provided event type 
   * @param type event type
   * @throws BbSecurityException propagated from the {@link SecurityEventManager} registration
   */
  /* package */ void registerEventType(SecurityEventType type) throws BbSecurityException
  {
    // The type is registered with the event manager before a logger is attached to it, so the log
    // manager sees a type the event manager already knows.
    SecurityEventManager.Factory.getInstance().registerEventType(type);
    SecurityEventLogManager.Factory.getInstance().registerLogger(type, getLogName());
  }
  
  /**
   * Gets the log name intended for this type of entity.
   * @return name of the log
   */
  /* package */ String getLogName()
  {
    return SecurityEventLogManager.getLogName();
  }
  
  /**
   * Logs a password storage migration for the given user. A null exception means success;
   * otherwise it is a failure and the exception is attached to the event.
   */
  public void logUserPasswordMigrated(HttpServletRequest request, User user, Exception e)
  {
    SecurityAuthenticationEventCode eventCode;
    String text;
    
    if(null == e)
    {
      //success
      eventCode = SecurityAuthenticationEventCode.UserPasswordMigratedSuccess;
      text = "User password storage hash migrated successfully.";
    }
    else
    {
      //failure
      eventCode = SecurityAuthenticationEventCode.UserPasswordMigratedFailure;
      String reason = ExceptionUtil.getStackTrace(e);
      String msg = "User password storage hash could not migrate.";
      text = String.format(msg ,reason);
    }

    // When no request is passed, the request from the current context is used instead, so the
    // event can still carry request details.
    Context ctx = ContextManagerFactory.getInstance().getContext();
    if(null == request)
    {
      request = ctx.getRequest();
    }
    
    SecurityEvent pswdEvent = createEvent(request, eventCode, text, e);
    // The user is set explicitly rather than taken from the request, since a migration may concern
    // someone other than the logged-in user.
    pswdEvent.setUserOverride(user);
    fireEvent(pswdEvent);
  }
  /**
   * Performs all necessary logic to log a password storage scheme configuration change event. Takes the {@link HttpServletRequest} in question.  This parameter may be null.
   * @param request request for the page that kicked off flow, if available
   * @param before String old configuration.  This parameter may be null.
   * @param after String new configuration.  This parameter may be null.
   * @param e exception if this is a failure event, null ok otherwise
   */  
  public void logConfigurationChanged(HttpServletRequest request, String before, String after, Exception e)
  {
    SecurityAuthenticationEventCode eventCode;
    String text;
    
    if(null == e)
    {
      //success
      eventCode = SecurityAuthenticationEventCode.PasswordSchemaConfigurationChangeSuccess;
      String msg = "User password storage scheme configuration changed successfully from %s to %s.";
      text = String.format(msg, before, after);
    }
    else
    {
      //failure
      eventCode = SecurityAuthenticationEventCode.PasswordSchemaConfigurationChangeFailure;
      String reason = ExceptionUtil.getStackTrace(e);
      String msg = "User password storage scheme configuration change from %s to %s failed.";
      text = String.format(msg, before, after, reason);
    }
 
    // Unlike the migration event, a null request is passed through unchanged here.
    fireEvent(createEvent(request, eventCode, text, e));
  }

  /**
   * "Fires" the indicated event through the {@link SecurityEventManager}
   * @param event event to be let loose
   */
  public void fireEvent(SecurityEvent event)
  {
    SecurityEventManager.Factory.getInstance().fireEvent(event);
  }
  
  /**
   * Creates a new {@link SecurityEvent} to be logged.
   * @param request
   * @param code
   * @param message
   * @param e exception associated with this event, if there is one. May be null.
   * @return newly created security event
   */
  protected SecurityEvent createEvent(HttpServletRequest request, SecurityAuthenticationEventCode code, String message, Exception e)
  {
    String action;
    //Set action, if any, based on the event code
    switch(code)
    {
      case PasswordSchemaConfigurationChangeFailure :
        action = " ";
        break;
      case PasswordSchemaConfigurationChangeSuccess :
        action = " ";
        break;
      case UserPasswordMigratedFailure :
        action = "ignored";
        break;
      case UserPasswordMigratedSuccess : 
        action = " ";
        break;
      default :
        action = "";
        break;
    }
    SecurityEvent event = new SecurityEvent(code, message, action, request);
    
    //and a couple general ones, if we have them
    event.setName(code.getMessage());
    // The status flag of the code becomes the success flag of the event, so each success/failure
    // pair of codes must keep opposite flags.
    event.setIsSuccess(code.getStatus());
    event.setSeverity(code.getSeverity());
    // The exception is only set when present, so success events never carry one.
    if(null != e)
    {
      event.setException(e);
    }
    
    return event;
  }
  /**
   * Codes for events that are appropriate to user password storage.
   *
   */
  public enum SecurityAuthenticationEventCode implements ISecurityEventCode
  {
    /**
     * Arguments are event code, severity, status and message. Each success/failure pair shares an
     * event code and message and differs only in severity and status; for example, both migration
     * codes use 28, with severity 6 on failure and 0 on success.
     */
    PasswordSchemaConfigurationChangeFailure(27 , 8, false, "user password storage scheme configuration change"),
    PasswordSchemaConfigurationChangeSuccess(27 , 8, true, "user password storage scheme configuration change"),
    UserPasswordMigratedFailure(28 , 6, false, "user password storage migration"),
    UserPasswordMigratedSuccess(28 , 0, true, "user password storage migration");

    private int _eventCode;
    private int _severity;
    private boolean _status;
    private String _message;

    private SecurityAuthenticationEventCode(int eventCode, int severity, boolean status, String message)
    {
      _eventCode = eventCode;
      _severity = severity;
      _status = status;
      _message = message;
    }

    private int getEventCode()
    {
      return _eventCode;
    }

    private int getSeverity()
    {
      return _severity;
    }

    private boolean getStatus()
    {
      return _status;
    }

    /**
     * Every code in this enum belongs to the same "authentication" category.
     */
    private String getCategory()
    {
      return "authentication";
    }

    public String getMessage()
    {
      return _message;
    }

    public int getCode()
    {
      return getEventCode();
    }
  }
}
