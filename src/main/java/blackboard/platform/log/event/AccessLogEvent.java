/*
 * Builds a read-only record of one HTTP request and its response from a Tomcat connector request
 * and response. buildEvent is the factory: it reads client address, forwarding address, thread
 * name and user key from request attributes, takes the request line parts and status from the
 * request and response, counts bytes sent, picks two headers and one cookie, and passes everything
 * to the constructor. The event time is the request start time plus the response duration. Getters
 * return the stored values unchanged, and a string field is null when its source was absent.
 */
package blackboard.platform.log.event;

import blackboard.util.StringUtil;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.servlet.http.Cookie;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;

public class AccessLogEvent implements LogEvent
{
  private final String _remoteIP;
  private final String _forwardingIP;
  private final String _threadName;
  /**
   * Holds the request's user-pk1 attribute as a string.
   */
  private final String _userId;
  /**
   * Completion time of the request: the connector's start time plus _responseMillis.
   */
  private final Date _time;
  private final String _method;
  private final String _path;
  private final String _query;
  private final String _protocol;
  private final int _status;
  /**
   * Bytes written, or the sendfile range length when the writer counted nothing; can be zero.
   */
  private final long _bytesSent;
  private final String _agent;
  /**
   * Value of the session_id cookie.
   */
  private final String _sessionId;
  private final long _responseMillis;
  private final String _requestId;

  /**
   * Stores each argument as given, with no null checks; the Date object is kept by reference, so
   * the caller and this event share it.
   */
  public AccessLogEvent(String remoteIP, String forwardingIP, String threadName, String userId, Date time,
          String method, String path, String query, String protocol, int status, long bytesSent, String agent,
          String sessionId, long responseMillis, String requestId)
  {
    super();
    this._remoteIP = remoteIP;
    this._forwardingIP = forwardingIP;
    this._threadName = threadName;
    this._userId = userId;
    this._time = time;
    this._method = method;
    this._path = path;
    this._query = query;
    this._protocol = protocol;
    this._status = status;
    this._bytesSent = bytesSent;
    this._agent = agent;
    this._sessionId = sessionId;
    this._responseMillis = responseMillis;
    this._requestId = requestId;
  }

  /**
   * The "remote" IP address recorded in an access log.
   */
  public String getRemoteIP()
  {
    return _remoteIP;
  }

  /**
   * The forwarding IP address taken from the request's "forwarding-ip-address" attribute.
   */
  public String getForwardingIP()
  {
    return _forwardingIP;
  }

  /**
   * The name of the thread handling the request.
   */
  public String getThreadName()
  {
    return _threadName;
  }

  public String getUserId()
  {
    return _userId;
  }

  public Date getTime()
  {
    return _time;
  }

  public String getMethod()
  {
    return _method;
  }

  public String getPath()
  {
    return _path;
  }

  public String getQuery()
  {
    return _query;
  }

  public String getProtocol()
  {
    return _protocol;
  }

  public int getStatus()
  {
    return _status;
  }

  public long getBytesSent()
  {
    return _bytesSent;
  }

  public String getAgent()
  {
    return _agent;
  }

  public String getSessionId()
  {
    return _sessionId;
  }

  public long getResponseMillis()
  {
    return _responseMillis;
  }

  public String getRequestId()
  {
    return _requestId;
  }

  public static AccessLogEvent buildEvent(Request request, Response response, long responseMillis)
  {
    // Returns null when either side is missing, so callers must check the result before using it.
    if (request == null || response == null)
    {
      return null;
    }
    // Prefers the address held in Tomcat's access-log attribute and uses the connection's remote
    // address only when that attribute is unset.
    String remoteIP = requestAttribute(request, "org.apache.catalina.AccessLog.RemoteAddr");
    if (remoteIP == null)
    {
      remoteIP = request.getRemoteAddr();
    }
    String forwardingIP = requestAttribute(request, "forwarding-ip-address");
    String threadName = requestAttribute(request, "thread-name");
    String userPk = requestAttribute(request, "user-pk1");
    // Start plus duration gives the finish time: for example, a start of 1000000 ms and a
    // responseMillis of 250 give 1000250 ms.
    Date date = new Date(request.getCoyoteRequest().getStartTime() + responseMillis);
    String method = request.getMethod();
    String path = request.getRequestURI();
    String query = request.getQueryString();
    String protocol = request.getProtocol();
    int status = response.getStatus();
    long bytesSent = getBytesSent(request, response);
    String agent = getHeader(request, "User-Agent");
    // The session id comes from a cookie, not from a header.
    String sessionId = getCookie(request, "session_id");
    String requestId = getHeader(request, "x-blackboard-requestid");
    return new AccessLogEvent(remoteIP, forwardingIP, threadName, userPk, date, method, path, query, protocol, status, bytesSent, agent,
            sessionId, responseMillis, requestId);
  }

  private static String requestAttribute(Request request, String attribute)
  {
    Object o = request.getAttribute(attribute);
    // Non-string attribute values are converted with toString; an absent attribute gives null.
    return o == null ? null : o.toString();
  }

  private static long getBytesSent(Request request, Response response)
  {
    // When no bytes were counted, a sendfile transfer may have sent the body, so the length
    // becomes the end offset minus the start offset: a start of 0 and an end of 4096 give 4096. If
    // either offset is missing or is not a Long, the original count is returned.
    long length = response.getBytesWritten(false);
    if (length <= 0)
    {
      Object start = request.getAttribute("org.apache.tomcat.sendfile.start");
      if(start instanceof Long)
      {
        Object end = request.getAttribute("org.apache.tomcat.sendfile.end");
        if (end instanceof Long)
        {
          length = (Long)end - (Long)start;
        }
      }
    }
    return length;
  }

  private static String getHeader(Request request, String header)
  {
    @SuppressWarnings("unchecked")
    List<String> values = Collections.list(request.getHeaders(header));
    if (values.isEmpty())
    {
      return null;
    }
    return StringUtil.join(values, ",");
  }

  private static String getCookie(Request request, String name)
  {
    // getCookies can return null when the request has no cookies. The first cookie with a matching
    // name wins, and later duplicates are ignored.
    Cookie[] cookies = request.getCookies();
    if (cookies != null)
    {
      for (Cookie cookie : cookies)
      {
        if (name.equals(cookie.getName()))
        {
          return cookie.getValue();
        }
      }
    }
    return null;
  }
}
