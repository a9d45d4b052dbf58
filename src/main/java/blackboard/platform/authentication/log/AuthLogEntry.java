/*
 * Log entry for one authentication event that renders itself as a single line of pipe-separated
 * key=value security attributes. getSecurityAttributes gathers a fixed, ordered set of fields:
 * event data, the configured version, a user id looked up by username, and derived text, severity
 * and event name. toString escapes each value and joins them. One-time login events are recognised
 * by their event class and change the text, severity and method label.
 */
package blackboard.platform.authentication.log;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.authentication.AuthenticationEvent;
import blackboard.platform.authentication.AuthenticationOneTimeEvent;
import blackboard.platform.authentication.EventType;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.log.impl.LogEntry;
import blackboard.util.CalendarUtil;
import blackboard.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

public class AuthLogEntry extends LogEntry
{
  /** how much of the ticket we will log */
  private static final int MAX_TOKEN_LENGTH = 36;
  /**
   * Set at construction; every derived attribute is recomputed from it on each call, so the entry
   * caches nothing.
   */
  private final AuthenticationEvent _event;
  
  public AuthLogEntry(String message, BbLocale locale, Throwable error, AuthenticationEvent event)
  {
    super(message, locale, error);
    _event = event;
  }
  
  public AuthenticationEvent getEvent()
  {
    return _event;
  }
  
  /** gets the first MAX_TOKEN_LENGTH characters of the ticket */
  private String getOneTimeTokenString()
  {
    String ret = "";
    if(getIsOneTime())
      ret = StringUtil.truncateString(((AuthenticationOneTimeEvent)_event).getOneTimeTicket(), MAX_TOKEN_LENGTH);
    return ret;
  }
  
  private boolean getIsOneTime()
  {
    return (_event instanceof AuthenticationOneTimeEvent) ? true : false;
  }
  
  private boolean getIsOneTimeLoginCreationFailure()
  {
    // A one-time event whose token is null counts as a failed creation. This drives the "not
    // created" wording in both the text and the event name.
    return (getIsOneTime() && ((AuthenticationOneTimeEvent)_event).getOneTimeTicket() == null) ? true : false;
  }
  
  /** severity level of the entry, with 8 used for one time login events */
  private int getLogSeverity()
  {
    int val = 0; // 0=emergency
    
    // The checks run in order, so a non-logout one-time event gets 8 even when it failed. For
    // example, a one-time FailedLogin_Password gives 8, the same failure from the login page gives
    // 2, and a successful login-page login gives 0.
    if(!EventType.getIsLogout(_event.getEventType()) && getIsOneTime())
    {
      val = 8;
    }
    else if(!EventType.getIsOutcomeSuccess(_event.getEventType()))
    {
      val = 2; // 2=critical
    }
    
    return val;
  }
  
  private String getLogText()
  {
    String ret = "";
    switch(_event.getEventType())
    {
      case Login:
      case LegacyLogin:
        ret = "login succeeded";
        if(getIsOneTime())
          ret += String.format(" for token <%s>", getOneTimeTokenString());
        break;
      case FailedLogin_Username:
        ret = "login failed";
        if(getIsOneTime())
          ret += String.format(" due to invalid token <%s>", getOneTimeTokenString());
        break;
      case FailedLogin_Password:
        ret = "login failed";
        if(getIsOneTime())
          ret += String.format(" due to invalid code for token <%s>", getOneTimeTokenString());
        break;
      case Logout:
      case LegacyLogout:
        ret = "logout succeeded";
        break;
      case SessionExpire:
      case LegacySessionExpire:
        ret = "session expired";
        break;
      // Error and Info entries log the event's own message as is; event types not listed leave the
      // text empty.
      case Error:
        ret = _event.getMessage();
        break;
      case Info:
        ret = _event.getMessage();
        break;
      case LoginCreated:
        if(getIsOneTimeLoginCreationFailure())
          ret = "one time login not created";
        else
          ret = "one time login created";
        break;
    }
    return ret;
  }
  
  private String getFormattedDate()
  {
    // the timezone is always displayed in the log.
    SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd yyyy HH:mm:ss.SSS zzz");
    
    // make sure the timezone is set.
    if(null == dateFormat.getTimeZone())
      dateFormat.setTimeZone(TimeZone.getDefault());
    
    // A new formatter is built on each call, so no formatter state is shared between entries.
    return CalendarUtil.displayDate(_event.getTimestamp(), dateFormat);
  }
  
  private String getUserIdFromUserName(String username)
  {
    String ret = "";
    try
    {
      // Any failure, including no user being found for the name, leaves the id as the empty
      // string, and the entry is still built.
      User u = UserDbLoader.Default.getInstance().loadByUserName(username);
      ret = u.getId().toExternalString();
    }
    catch (Exception e)
    {
    }
    return ret;
  }
  
  private String getAuthProviderId()
  {
    Id ret = _event.getAuthenticationProviderId();
    // Both null and the UNSET_ID instance become an empty attribute value.
    if(ret != null && ret != Id.UNSET_ID)
      return ret.toExternalString();
    return "";
  }
  
  private String getEventName()
  {
    // Event types without a case, such as Info, keep the generic "message" name.
    String eventName = "message";
    switch(_event.getEventType())
    {
      case Login:
      case LegacyLogin:
        eventName = "login succeeded";
        break;
      case FailedLogin_Username:
      case FailedLogin_Password:
        eventName = "login failed";
        break;
      case Logout:
      case LegacyLogout:
        eventName = "logout succeeded";
        break;
      case SessionExpire:
      case LegacySessionExpire:
        eventName = "session expired";
        break;
      case Error:
        eventName = "error";
        break;
      case LoginCreated:
        eventName = getIsOneTimeLoginCreationFailure() ? "login not created" : "login created";
        break;
    }
    return eventName;
  }
  
  public String toString()
  {
    String delimiter = "|";
    String eq = "=";
    
    Map<String, String> attrs = getSecurityAttributes();
    StringBuilder sb = new StringBuilder();
    for(Map.Entry<String, String> e : attrs.entrySet())
    {
      sb.append(e.getKey());
      sb.append(eq);
      String v = e.getValue() == null ? "" : e.getValue();
      // Backslashes are escaped first so the backslashes added later for "=" and "|" are not
      // doubled. For example, a\b|c=d becomes a\\b\|c\=d, and line breaks become literal \r and
      // \n, which keeps each entry on one line.
      v = StringUtil.replace(v, "\\", "\\\\");
      v = StringUtil.replace(v, eq, "\\"+eq);
      v = StringUtil.replace(v, delimiter, "\\"+delimiter);
      v = StringUtil.replace(v, "\r", "\\r");
      v = StringUtil.replace(v, "\n", "\\n");
      sb.append(v);
      sb.append(delimiter);
    }
    // The map always holds the same seventeen keys, so this strips only the trailing delimiter.
    sb.deleteCharAt(sb.length()-1);
    return sb.toString();
  }
  
  /**
   * Returns the Security Message Attributes according to the CEF format
   * 
   * @return a Map of Security Attribute names to values
   */
  public Map<String, String> getSecurityAttributes()
  {
    String appVer = null;
    try
    {
      appVer = ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.version.number");
    }
    catch(Exception e)
    {
      // A failed configuration read records "Unknown" instead of stopping the entry.
      appVer = "Unknown";
    }
    
    String authProviderId = getAuthProviderId();
    boolean isSuccess = EventType.getIsOutcomeSuccess(_event.getEventType());
    
    // a LinkedHashMap keeps the attributes in insertion order
    Map<String, String> attrs = new LinkedHashMap<String, String>();
    
    attrs.put("timestamp", getFormattedDate());
    
    attrs.put("app_vend", "blackboard");
    attrs.put("app_name", "learn");
    attrs.put("app_ver", appVer);
    // The code is the enum ordinal, so reordering EventType constants changes the logged codes.
    attrs.put("evt_code", _event.getEventType().ordinal()+"");
    attrs.put("evt_name", getEventName());
    attrs.put("sev", getLogSeverity()+"");
    
    attrs.put("cat", "authentication");
    attrs.put("authnprovider", authProviderId);
    attrs.put("dhost", _event.getDestServer());
    attrs.put("outcome", isSuccess ? "success" : "failure");
    attrs.put("src_ip", _event.getOriginIp());
    attrs.put("duid", getUserIdFromUserName(_event.getUsername()));
    // The username is cut to 255 characters for duser, while the duid lookup above uses the full
    // name.
    attrs.put("duser", StringUtil.truncateString(_event.getUsername(), 255));
    attrs.put("text", getLogText());
    attrs.put("authnmethod", getIsOneTime() ? "one time login tool" : "login page");
    attrs.put("http_useragent", _event.getUserAgent());
    
    return attrs;
  }
  
  
}
