/*
 * Registry and dispatcher for security events: a singleton maps numeric event codes to
 * SecurityEventType metadata and fires events to handlers registered at an extension point. The
 * static block builds the built-in types (name, code, category, severity and extra property names)
 * and registers them on the singleton, logging a duplicate code instead of failing. The fireEvent
 * overloads fill in the code's default message and a null exception, look up the type, build a
 * SecurityEvent, attach the exception and hand the event to SimpleEventManager wrapped in a
 * SecurityEventStrategy. Types can be added or removed later with registerEventType and
 * unregisterEventType.
 */
package blackboard.platform.security.event;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.platform.events.SimpleEventManager;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.platform.security.event.codes.ISecurityEventCode;
import blackboard.platform.security.event.codes.SecurityEventCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Facility for reporting of security events.
 * <br/><br/>Reporting a security event requires a SecurityEventCode, used to determine SecurityEventType meta-info registered in this class.
 * @see blackboard.platform.security.event.SecurityEvent
 * @see blackboard.platform.security.event.SecurityEventType
 *
 */
public class SecurityEventManager
{
  /**
   * Declared before the static block, so it is assigned first; the block's getInstance call
   * depends on that textual order.
   */
  public static final IFactory<SecurityEventManager> Factory =
    SingletonFactory.getFactory(new SecurityEventManager());

  /**
   * Extension point under which SimpleEventManager finds the SecurityEventHandler implementations.
   */
  public static final String EXTENSION_POINT = "blackboard.platform.securityEventHandler";

  /**
   * Display names; some repeat (both invalid-credential types are "login failed"), which is
   * allowed because types are keyed by code, not by name.
   */
  private static final String LOGIN                   = "login succeeded";
  private static final String INVALID_USERNAME        = "login failed";
  private static final String INVALID_PASSWORD        = "login failed";
  private static final String LOGOUT                  = "logout succeeded";
  private static final String SESSION_EXP             = "session expired";
  private static final String ERROR                   = "error";
  private static final String INFO                    = "info";
  private static final String LOGIN_CREATE            = "login created";
  private static final String PASSWORD_CHANGE         = "password changed";
  private static final String MAL_FILE_DETECT         = "malicious file detected";
  private static final String MAL_FILE_DEL            = "malicious file deleted";
  private static final String MAL_FILE_SCAN_START     = "malicious file scan started";
  private static final String MAL_FILE_SCAN_END       = "malicious file scan ended";
  private static final String NONCE_FAIL              = "request authenticity violated";
  private static final String URL_REDIRECT_INVALID    = "url redirection violated";
  private static final String URL_REDIRECT_WL_ADD     = "url redirection whitelist entry added";
  private static final String URL_REDIRECT_WL_DEL     = "url redirection whitelist entry deleted";
  private static final String RESOURCE_LINK_INVALID   = "invalid resource link in course package detected";
  private static final String ESAPI_MISSING           = "missing owasp esapi security module b2 detected";
  private static final String INLINE_RECEIPT_FAIL     = "inline receipt message signature violated";
  private static final String SAFE_HTML_FAIL          = "safehtml whitelist violated";
  private static final String XSS_ATTEMPT             = "invalid input detected";
  private static final String PROCESSING_FILE_ISSUE   = "file processing issue detected";
  private static final String ETOOMUCHGLUE_UNAUTHORIZED_ACCESS    = "unauthorized access";
  private static final String RESOURCE_FORBIDDEN    = "resource forbidden";
  private static final String ENCRYPTION_KEY_CREATE    = "encryption key created";
  private static final String ENCRYPTION_KEY_REMOVE    = "encryption key removed";

  /**
   * Severity scale from 0 to 10 in steps of two; configuration changes, malware and key creation
   * get the higher values here.
   */
  private static final int SEV_0 = 0;
  private static final int SEV_2 = 2;
  private static final int SEV_4 = 4;
  private static final int SEV_6 = 6;
  private static final int SEV_8 = 8;
  private static final int SEV_10 = 10;
  private static final String CAT_AUTH = "authentication";
  private static final String CAT_ACCESS = "access control";
  private static final String CAT_INPUT = "input validation";
  private static final String CAT_CONFIG = "security configuration";
  private static final String CAT_VIRUS = "anti-virus";
  
  /**
   * Keyed by ISecurityEventCode.getCode(); registerEventType keeps it to one type per code.
   */
  private Map<Integer, SecurityEventType> _types = new HashMap<Integer, SecurityEventType>();

  static {
    // Registers on the singleton instance, so every caller of Factory sees these types.
    SecurityEventManager mgr = SecurityEventManager.Factory.getInstance();
    List<SecurityEventType> types = new ArrayList<SecurityEventType>();
    types.add(new SecurityEventType(LOGIN, SecurityEventCode.Login, CAT_AUTH, SEV_0));
    types.add(new SecurityEventType(INVALID_USERNAME, SecurityEventCode.InvalidUsername, CAT_AUTH, SEV_2));
    types.add(new SecurityEventType(INVALID_PASSWORD, SecurityEventCode.InvalidPassword, CAT_AUTH, SEV_2));
    types.add(new SecurityEventType(LOGOUT, SecurityEventCode.Logout, CAT_AUTH, SEV_0));
    types.add(new SecurityEventType(SESSION_EXP, SecurityEventCode.SessionExpiration, CAT_AUTH, SEV_0));
    types.add(new SecurityEventType(ERROR, SecurityEventCode.Error, CAT_AUTH, SEV_6));
    types.add(new SecurityEventType(INFO, SecurityEventCode.Info, CAT_AUTH, SEV_0));
    types.add(new SecurityEventType(LOGIN_CREATE, SecurityEventCode.LoginCreated, CAT_AUTH, SEV_8, true));
    types.add(new SecurityEventType(PASSWORD_CHANGE, SecurityEventCode.PasswordChanged, CAT_AUTH, SEV_0));
    types.add(new SecurityEventType(MAL_FILE_DETECT, SecurityEventCode.MaliciousFileDetected, CAT_VIRUS, SEV_8));
    types.add(new SecurityEventType(MAL_FILE_DEL, SecurityEventCode.MaliciousFileDeleted, CAT_VIRUS, SEV_8));
    types.add(new SecurityEventType(MAL_FILE_SCAN_START, SecurityEventCode.MaliciousFileScanStart, CAT_VIRUS, SEV_0));
    types.add(new SecurityEventType(MAL_FILE_SCAN_END, SecurityEventCode.MaliciousFileScanEnd, CAT_VIRUS, SEV_0));
    types.add(new SecurityEventType(NONCE_FAIL, SecurityEventCode.InvalidXSSNonce, CAT_ACCESS, SEV_6));
    types.add(new SecurityEventType(ENCRYPTION_KEY_CREATE, SecurityEventCode.EncryptionKeyCreated, CAT_ACCESS, SEV_0));
    types.add(new SecurityEventType(ENCRYPTION_KEY_REMOVE, SecurityEventCode.EncryptionKeyRemoved, CAT_ACCESS, SEV_2));
    // Registering these names is what lets SecurityEvent.setRequestParameter store values on
    // events of this type.
    SecurityEventType urlRedirectViolated = new SecurityEventType(URL_REDIRECT_INVALID, SecurityEventCode.InvalidUrlRedirect, CAT_INPUT, SEV_6);
    urlRedirectViolated.registerAdditionalProperty("requestparam");
    urlRedirectViolated.registerAdditionalProperty("requestval");
    types.add(urlRedirectViolated);
    types.add(new SecurityEventType(URL_REDIRECT_WL_ADD, SecurityEventCode.UrlRedirectWhitelistAdd, CAT_CONFIG, SEV_8));
    types.add(new SecurityEventType(URL_REDIRECT_WL_DEL, SecurityEventCode.UrlRedirectWhitelistRemove, CAT_CONFIG, SEV_8));
    SecurityEventType resourceVioloated = new SecurityEventType(RESOURCE_LINK_INVALID, SecurityEventCode.InvalidResourceLink, CAT_ACCESS, SEV_6);
    resourceVioloated.registerAdditionalProperty("fname");
    types.add(resourceVioloated);
    types.add(new SecurityEventType(ESAPI_MISSING, SecurityEventCode.ESAPIB2Missing, CAT_CONFIG, SEV_10));
    types.add(new SecurityEventType(INLINE_RECEIPT_FAIL, SecurityEventCode.InvalidInlineReceipt, CAT_INPUT, SEV_6));
    types.add(new SecurityEventType(SAFE_HTML_FAIL, SecurityEventCode.WhitelistViolation, CAT_INPUT, SEV_6));
    SecurityEventType xssAttempt = new SecurityEventType(XSS_ATTEMPT, SecurityEventCode.InvalidInputDetected, CAT_INPUT, SEV_6);
    xssAttempt.registerAdditionalProperty("requestparam");
    xssAttempt.registerAdditionalProperty("requestval");
    types.add(xssAttempt);
    // The variable is reused for a second type that shares name and properties but has a different
    // code, so both register.
    xssAttempt = new SecurityEventType(XSS_ATTEMPT, SecurityEventCode.InvalidPkIdDetected, CAT_INPUT, SEV_6);
    xssAttempt.registerAdditionalProperty("requestparam");
    xssAttempt.registerAdditionalProperty("requestval");
    types.add(xssAttempt);
    SecurityEventType processingIssue = new SecurityEventType(PROCESSING_FILE_ISSUE, SecurityEventCode.ProblemProcessingFile, CAT_INPUT, SEV_2);
    processingIssue.registerAdditionalProperty("fname");
    types.add(processingIssue);
    types.add(new SecurityEventType(ETOOMUCHGLUE_UNAUTHORIZED_ACCESS, SecurityEventCode.UnauthorizedAccessAttempted, CAT_AUTH, SEV_4));
    types.add(new SecurityEventType(RESOURCE_FORBIDDEN, SecurityEventCode.ResourceForbidden, CAT_AUTH, SEV_4));
    
    // validate and register published types
    for (SecurityEventType t : types) {
      try {
        // A duplicate code throws; the catch logs it with the code, keeps the first registration
        // and continues with the remaining types.
        mgr.registerEventType(t);
      } catch (BbSecurityException bse) {
        String msg = "Failed to register SecurityEventType with event code [%d]";
        LogServiceFactory.getInstance().logError(String.format(msg, t.getCode()), bse);
      }
    }
  }

  public void fireEvent(ISecurityEventCode code, String action)
  {
    // Uses the code's default message and no exception.
    fireEvent(code, code.getMessage(), action);
  }

  public void fireEvent(ISecurityEventCode code, String message, String action)
  {
    fireEvent(code, message, action, null);
  }

  public void fireEvent(ISecurityEventCode code, String action, Exception e)
  {
    fireEvent(code, code.getMessage(), action, e);
  }

  public void fireEvent(ISecurityEventCode code, String message, String action,
      Exception e)
  {
    // Null for an unregistered code; the SecurityEvent constructor then dereferences it, so codes
    // must be registered before firing.
    SecurityEventType type = getType(code);
    // This constructor also reads the current context and its request.
    SecurityEvent event = new SecurityEvent(type, message, action);
    fireEvent(event, e);
  }

  public void fireEvent(SecurityEvent event)
  {
    fireEvent(event, null);
  }

  public void fireEvent(SecurityEvent event, Exception e)
  {
    // A null e leaves any exception already set on the event untouched.
    if (e != null)
    {
      event.setException(e);
    }
    // The strategy passes this same event to handleEvent of each handler that SimpleEventManager
    // invokes for the extension point.
    SimpleEventManager.fireEvent(EXTENSION_POINT, new SecurityEventStrategy(event));
  }

  public SecurityEventType getType(ISecurityEventCode code) {
    // The int code is autoboxed as the map key; null when nothing is registered.
    return _types.get(code.getCode());
  }
  
  /**
   * @param type
   * @throws BbSecurityException if a type is already registered for the same event code
   */
  public void registerEventType(SecurityEventType type) throws BbSecurityException 
  {
    // check for unique event code
    if (null != getType(type.getSecurityEventCode())) {
      // The check throws before put, so the existing mapping for the code is preserved.
      String msg = "More than one SecurityEventType can not be registered for the same event code (%d).";
      throw new BbSecurityException(String.format(msg, type.getCode()));
    } 
    
    _types.put(type.getSecurityEventCode().getCode(), type);
  }
  
  /**
   * @param type
   */
  public void unregisterEventType(SecurityEventType type)
  {
    // Removes whatever type is registered under the code, even if it is a different instance from
    // the argument.
    if (null != getType(type.getSecurityEventCode())) {
      _types.remove(type.getSecurityEventCode().getCode());
    }
  }
}
