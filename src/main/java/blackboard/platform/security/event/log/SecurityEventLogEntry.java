package blackboard.platform.security.event.log;

import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.log.impl.LogEntry;
import blackboard.platform.security.event.SecurityEvent;
import blackboard.util.ExceptionUtil;
import blackboard.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * An entry written by the SecurityEventLogger. Uses key/value pair properties written as pipe separated key=value
 * pairs by toString(). All security events are expected to use this class.
 * 
 */
public class SecurityEventLogEntry extends LogEntry
{
  /**
   * The message content can be loaded with information that could be problematic if not properly parsed. Also, the
   * message may include exception stack traces which have no max length. Defining an upperboundary to limit the size of
   * the message.
   */
  public static final int MESSAGE_MAX_LEN = 5000;
  /** Default max length for security properties. */
  private static final int DEFAULT_MAX_LEN = 1023;

  /** _event the security event used for this entry. */
  private final SecurityEvent _event;

  /**
   * Returns a SecurityEventLogEntry using the provided message and event.
   * 
   * @param message
   *          the message to print in the log if verbosity is appropriate
   * @param event
   *          the security event
   */
  public SecurityEventLogEntry(String message, SecurityEvent event)
  {
    super(message);
    _event = event;
  }

  /**
   * Returns a SecurityEventLogEntry using the provided message, exception, and event.
   * 
   * @param message
   *          the message to print in the log if verbosity is appropriate
   * @param exception
   *          the execption to log.
   * @param event
   *          the security event
   */
  public SecurityEventLogEntry(String message, Throwable exception, SecurityEvent event)
  {
    super(message, exception);
    _event = event;
  }

  /**
   * Returns a SecurityEventLogEntry using the provided message, locale, exception, and event.
   * 
   * @param message
   *          the message to print in the log if verbosity is appropriate
   * @param locale
   *          the locale to use for the message
   * @param exception
   *          the execption to log.
   * @param event
   *          the security event
   */
  public SecurityEventLogEntry(String message, BbLocale locale, Throwable exception, SecurityEvent event)
  {
    super(message, locale, exception);
    _event = event;
  }

  /**
   * Returns the SecurityEvent.
   * 
   * @return event the Security Event
   */
  public SecurityEvent getEvent()
  {
    return _event;
  }

  /**
   * Returns the formatted date of the event from the time stamp.
   */
  @SuppressWarnings("nls")
  protected String getFormattedDate()
  {
    // A new formatter is built on every call because SimpleDateFormat is not thread-safe.
    SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd yyyy HH:mm:ss.SSS zzz");
    if (null == dateFormat.getTimeZone())
      dateFormat.setTimeZone(TimeZone.getDefault());

    return dateFormat.format(_event.getTimestamp());
  }

  /**
   * Returns a formatted String for the logger based on the input.
   * 
   * @param input
   *          String to be formatted
   * @return formatted String
   */
  @SuppressWarnings("nls")
  public static String getFormattedString(String input)
  {
    if (null == input)
      return "";

    // replace new line characters
    String result = input;
    // a backslash is doubled first, so a value ending in one cannot escape the next separator
    result = result.replace("\\", "\\\\");
    // "\r\n" is replaced before the single "\n" and "\r" so a Windows line break becomes one "\n"
    // marker, not two.
    result = result.replace("\r\n", "\\n");
    result = result.replace("\n", "\\n");
    // A lone carriage return is dropped rather than escaped, so "a\rb" becomes "ab".
    result = result.replace("\r", "");

    // replace pipe characters
    result = result.replace("|", "\\|");

    return result;
  }

  /**
   * Returns a formatted String for the logger based on the input and a max length.
   * 
   * @param input
   *          String to be formatted
   * @param maxLength
   *          int max number of characters to include
   * @return formatted String
   */
  public static String getFormattedString(String input, int maxLength)
  {
    // Truncation happens after escaping, so escape sequences count toward maxLength and a trailing
    // one may be cut in half.
    return StringUtil.truncateString((getFormattedString(input)), maxLength);
  }

  /**
   * Returns a formated String for the description based on the input.
   * 
   * @return a String for the event message
   */
  @SuppressWarnings("nls")
  private String getEventMessage()
  {
    StringBuilder sb = new StringBuilder();
    sb.append(_event.getMessage());

    // if an exception is included, add to the message
    if (null != _event.getException())
    {
      // Stack traces can be long; MESSAGE_MAX_LEN caps the combined message at 5000 characters.
      sb.append(String.format(" Threw: [%s]", ExceptionUtil.getStackTrace(_event.getException())));
    }

    return getFormattedString(sb.toString(), MESSAGE_MAX_LEN);
  }

  /**
   * Returns a String used for log entries. The string includes the security attributes for each entry.
   * 
   * @see blackboard.platform.log.impl.LogEntry#toString()
   */
  @Override
  @SuppressWarnings("nls")
  public String toString()
  {
    Map<String, String> attrs = getSecurityAttributes();

    StringBuilder sb = new StringBuilder();

    for (Map.Entry<String, String> entry : attrs.entrySet())
    {
      // get values and escape specials characters, used for logging
      String value = entry.getValue() == null ? "" : entry.getValue();
      // Each value has "=" escaped here so a key=value pair cannot be split when the line is
      // parsed; "\" and "|" in the event's values are already escaped by getFormattedString.
      sb.append(entry.getKey()).append("=").append(StringUtil.replace(value, "=", "\\=")).append("|");
    }

    // remove the trailing pipe character
    sb.deleteCharAt(sb.length() - 1);

    return sb.toString();
  }

  /**
   * All security attributes recorded in the audit messages are returned as key/value pairs.
   * 
   * @return Map<String,String> containing the properties
   */
  @SuppressWarnings("nls")
  public Map<String, String> getSecurityAttributes()
  {
    String appVer = "Unknown";

    try
    {
      // Version lookup can fail during startup; the entry is still written with "Unknown".
      appVer = ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.version.number");
    }
    catch (Exception e)
    {
      // catch any errors from during init and don't set the version
    }

    boolean isSuccess = _event.getIsSuccess();

    // initialize formatted strings since they are shared and do not change
    String destServer = getFormattedString(_event.getDestServer(), DEFAULT_MAX_LEN);
    String originIp = getFormattedString(_event.getOriginIp(), DEFAULT_MAX_LEN);
    String userId = getFormattedString(_event.getUserId(), DEFAULT_MAX_LEN);
    String userName = getFormattedString(_event.getUserName(), 255);
    String userAgent = getFormattedString(_event.getUserAgent(), DEFAULT_MAX_LEN);
    // The request URL and session id are escaped but not truncated, unlike the other user-supplied
    // fields.
    String requestUrl = getFormattedString(_event.getRequestUrl());
    String sessionId = getFormattedString(_event.getSessionId());
    String action = _event.getAction();

    // A LinkedHashMap keeps the insertion order, so the fields always appear in the same order in
    // every log line.
    Map<String, String> attrs = new LinkedHashMap<String, String>();

    attrs.put("timestamp", getFormattedDate());
    attrs.put("app_vend", "blackboard");
    attrs.put("app_name", "learn");
    attrs.put("app_ver", appVer);
    attrs.put("evt_code", String.valueOf(_event.getEventType().getCode()));
    attrs.put("evt_name", getFormattedString(_event.getName()));
    attrs.put("sev", getFormattedString(String.valueOf(_event.getSeverity()), DEFAULT_MAX_LEN));
    attrs.put("cat", getFormattedString(_event.getEventType().getCategory(), DEFAULT_MAX_LEN));
    attrs.put("outcome", isSuccess ? "success" : "failure");
    attrs.put("dhost", destServer);
    attrs.put("src_ip", originIp);
    attrs.put("suid", userId);
    attrs.put("suser", userName);
    attrs.put("session_id", sessionId);
    attrs.put("msg", getEventMessage());
    attrs.put("http_useragent", userAgent);
    attrs.put("act", getFormattedString(action, DEFAULT_MAX_LEN));
    attrs.put("request", requestUrl);

    // evaluate adding the additional properties
    for (String key : _event.getEventType().getAdditionalProperties())
    {
      String cleanedKey = getFormattedString(key, DEFAULT_MAX_LEN);

      // key is required to have a value
      if (StringUtil.notEmpty(cleanedKey))
      {
        // A later additional key with the same name as a fixed key overwrites the fixed value.
        attrs.put(cleanedKey, getFormattedString(_event.getAdditionalPropertyValue(key), DEFAULT_MAX_LEN));
      }
    }

    return attrs;
  }
}
