/*
 * Records one security occurrence: its type, message, action, timestamp, and user, session and
 * request details taken from the current Context and HTTP request. Every public constructor
 * reaches the protected one, which seeds each additional property the type declares with an empty
 * string and then reads the current context. Constructors that take a request then call
 * setRequest, so the given request's details replace those derived from the context's request.
 * Severity, success and name fall back to the event type's values unless set on the event, and a
 * user override replaces the context-derived user name and id in the getters.
 */
package blackboard.platform.security.event;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.security.event.codes.ISecurityEventCode;
import blackboard.platform.session.BbSession;
import blackboard.util.StringUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * An event which will be reported to any number of security handlers.
 * <p/>
 * Events are usually fired through the SecurityEventManager, e.g.:
 * <br/>            <code>SecurityEventManager.Factory.getInstance().fireEvent(SecurityEventCode.Error, <ACTION_VALUE>);</code>
 *
 */
public class SecurityEvent
{
  // value for ACTION attribute
  // this attribute is for when a particular security check didn't
  // happen that normally would have because the configuration says to
  // ignore it
  public static final String ACTION_IGNORED = "ignored";

  // value for ACTION attribute
  // this attribute is for when an actual exception / unhandled error
  // occured during a particular security check
  public static final String ACTION_EXCEPTION = "exception";

  // value for ACTION attribute
  // this attribute is upon the intended behaviour of the code. For example,
  // if the security event logs an error message to all clients and does nothing
  // else.
  public static final String ACTION_LOGGED = "log";

  /**
   * Tried first; setRequest retries the lower-case header name when this yields an empty value.
   */
  private static final String USER_AGENT_STR = "USER-AGENT";

  private SecurityEventType _eventType;
  private String _message;
  private String _action;
  private String _name;
  private int _severity;
  /**
   * The flags separate an explicit setting from the field defaults, so setSeverity(0) or
   * setIsSuccess(false) still overrides the type.
   */
  private boolean _severityOverride = false;
  private boolean _successOverride = false;
  private boolean _isSuccess = false;
  private Date _timestamp;
  /**
   * Only names the event type registered can be stored; see setAdditionalProperty.
   */
  private Map<String, String> _additionalProperties = new HashMap<String, String>();
  private Context _context;
  private HttpServletRequest _request;
  private String _userName;
  private String _userId;
  private String _sessionId;
  private String _destServer;
  private String _originIp;
  private String _userAgent;
  private String _requestUrl;
  private Exception _exception;
  private User _userOverride;

  protected SecurityEvent(SecurityEventType type, String message, String action, boolean getContext)
  {
    _eventType = type;
    _message = message;
    _action = action;
    _timestamp = new Date();
    // Seeding with "" makes getAdditionalPropertyValue return "" for a declared but unset property
    // and null only for undeclared names.
    for (String propName : _eventType.getAdditionalProperties())
    {
      _additionalProperties.put(propName, "");
    }
    // Every public constructor passes true, so the current context from ContextManagerFactory is
    // always applied.
    if (getContext)
    {
      setContext(ContextManagerFactory.getInstance().getContext());
    }
  }

  public SecurityEvent(SecurityEventType type, String action)
  {
    // The message defaults to the event code's own message.
    this(type, type.getSecurityEventCode().getMessage(), action, true);
  }

  public SecurityEvent(SecurityEventType type, String message, String action)
  {
    this(type, message, action, true);
  }

  public SecurityEvent(ISecurityEventCode eventCode, String action)
  {
    // The type comes from the manager's registry; an unregistered code gives a null type, which
    // the protected constructor dereferences.
    this(SecurityEventManager.Factory.getInstance().getType(eventCode), eventCode.getMessage(), action);
  }
  
  public SecurityEvent(ISecurityEventCode eventCode, String action, HttpServletRequest request)
  {
    this(eventCode, eventCode.getMessage(), action);
    // Runs after the context was applied, so this request's address, server, user agent and URI
    // replace the values taken from the context's request.
    setRequest(request);
  }

  public SecurityEvent(ISecurityEventCode eventCode, String message, String action)
  {
    this(SecurityEventManager.Factory.getInstance().getType(eventCode), message, action);
  }
  public SecurityEvent(ISecurityEventCode eventCode, String message, String action, HttpServletRequest request)
  {
    this(eventCode, message, action);
    setRequest(request);
  }

  public SecurityEvent(SecurityEventType type, String message, String action, HttpServletRequest request)
  {
    this(type, message, action);
    setRequest(request);
  }

  public SecurityEventType getEventType()
  {
return _eventType;
  }

  public String getMessage()
  {
return _message;
  }

  public int getSeverity()
  {
    // Example: a type with severity 6 and setSeverity(0) reports 0; without the call it reports 6.
    if (_severityOverride)
    {
      return _severity;
    }
    return _eventType.getSeverity();
  }

  public void setSeverity(int severity)
  {
    _severity = severity;
    _severityOverride = true;
  }

  public boolean getIsSuccess()
  {
    if (_successOverride)
    {
      return _isSuccess;
    }

    return _eventType.getIsSuccess();
  }


  public void setIsSuccess(boolean success)
  {
    _isSuccess = success;
    _successOverride = true;
  }

  public Date getTimestamp()
  {
return _timestamp;
  }

  public String getAction()
  {
    return _action;
  }

  public void setAdditionalProperty(String propertyName, String propertyValue)
  {
    // Names the type did not register are ignored silently, e.g. setFileName on a login event
    // stores nothing.
    if (_eventType.isAdditionalProperty(propertyName))
    {
      _additionalProperties.put(propertyName, propertyValue);
    }
  }

  public String getAdditionalPropertyValue(String propertyName)
  {
    if (_additionalProperties.containsKey(propertyName))
    {
      return _additionalProperties.get(propertyName);
    }
    return null;
  }

  protected Map<String, String> getAdditionalProperties()
  {
    return _additionalProperties;
  }

  public String getName()
  {
    // A null or empty name falls back to the type's name.
    if (StringUtil.notEmpty(_name))
    {
      return _name;
    }
    return _eventType.getName();
  }

  public void setName(String name)
  {
    _name = name;
  }

  protected void setContext(Context context)
  {
    this._context = context;
    // A request already set is kept; the context's request only fills in when none exists yet.
    if (_request == null && _context != null)
    {
      setRequest(_context.getRequest());
    }

    if (_context != null)
    {
      Id userIdobj = _context.getUserId();
      // An unset id leaves _userId null.
      if (userIdobj != null && userIdobj.isSet())
      {
        _userId = userIdobj.getExternalString();
      }
      User user = _context.getUser();
      if (user != null)
      {
        _userName = user.getUserName();
      }
      BbSession session = _context.getSession();
      if (session != null)
      {
        _sessionId = String.valueOf(session.getBbSessionKey());
      }
    }
  }

  protected void setRequest(HttpServletRequest req)
  {
    this._request = req;
    // A null request clears _request but leaves any previously derived origin, server, agent and
    // URL values in place.
    if (_request != null)
    {
      _originIp = _request.getRemoteAddr();
      _destServer = _request.getServerName();
      _userAgent = _request.getHeader(USER_AGENT_STR);
      // If the upper-case lookup returns null or "", the lower-case header name is tried.
      if (StringUtil.isEmpty(_userAgent))
      {
        _userAgent = _request.getHeader(USER_AGENT_STR.toLowerCase());
      }
      _requestUrl = _request.getRequestURI();
    }
  }

  public String getUserName()
  {
    // The override affects only user name and id; session and request details still come from the
    // context.
    if (_userOverride != null)
    {
      return _userOverride.getUserName();
    }
    return _userName;
  }

  public String getUserId()
  {
    if (_userOverride != null)
    {
      return _userOverride.getId().getExternalString();
    }
    return _userId;
  }

  public String getSessionId()
  {
    return _sessionId;
  }

  public String getDestServer()
  {
    return _destServer;
  }

  public String getOriginIp()
  {
    return _originIp;
  }

  public String getUserAgent()
  {
    return _userAgent;
  }

  public String getRequestUrl()
  {
    return _requestUrl;
  }

  public void setException(Exception exception)
  {
    _exception = exception;
  }

  public Exception getException()
  {
    return _exception;
  }

  public void setUserOverride(User user)
  {
    _userOverride = user;
  }

  public User getUserOverride()
  {
    return _userOverride;
  }

  /**
   * Sets the request parameter and value information
   * @param requestParam name of the request parameter
   * @param requestValue the value for the request parameter identified by requestParam
   */
  public void setRequestParameter(String requestParam, String requestValue)
  {
    // Both values are kept only for types that registered these names, such as the URL-redirect
    // and invalid-input types in SecurityEventManager.
    setAdditionalProperty("requestparam", requestParam);
    setAdditionalProperty("requestval", requestValue);
  }

  /**
   * Sets the file name
   * @param filename
   */
  public void setFileName(String filename)
  {
    setAdditionalProperty("fname", filename);
  }
}
