/*
 * Carries the details of one authentication event, which an AuthenticationListener receives
 * through its callback. The event type, timestamp, username, message, provider id, session and
 * request are fixed at construction. Four context strings can be replaced later through setters:
 * destination server, origin IP, user agent and app server id. The seven-argument constructor
 * fills the first three from the servlet request when one is given. The six-argument form passes
 * no request, so those three stay null until set. Both forms read the app server id from
 * configuration.
 */
package blackboard.platform.authentication;

import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.session.BbSession;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;

/**
 * An AuthenticationEvent holds details about an authentication event that occurs.
 *
 */
@PublicAPI
public class AuthenticationEvent 
{
  private final EventType _eventType;
  private final Date _timestamp;
  private final String _username;
  private final String _message;
  private final Id _authenticationProviderId;
  private final BbSession _session;
  /**
   * Stored as given and may be null, in which case getRequest also returns null.
   */
  private final HttpServletRequest _request;
  /**
   * These four fields are not final so the setters can replace the values captured at
   * construction.
   */
  private String _destServer;
  private String _originIp;
  private String _userAgent;
  private String _appserverId;
  
  public AuthenticationEvent(EventType eventType, 
                             Date timestamp,
                             String username, 
                             String message, 
                             Id authenticationProviderId, 
                             BbSession session)
  {
    // Delegates with a null request, so destServer, originIp and userAgent start as null while
    // appserverId is still loaded.
    this(eventType, timestamp, username, message, authenticationProviderId, session, null);
  }
  
  public AuthenticationEvent(EventType eventType, 
                             Date timestamp,
                             String username, 
                             String message, 
                             Id authenticationProviderId, 
                             BbSession session,
                             HttpServletRequest request)
  {
    _eventType = eventType;
    _timestamp = timestamp;
    _username = username;
    _message = message;
    _authenticationProviderId = authenticationProviderId;
    _session = session;
    _request = request;
    // Without a request, the three request-derived fields keep their default of null.
    if(request != null)
    {
      _destServer = request.getServerName();
      _originIp = request.getRemoteAddr();
      // Servlet header lookup ignores case, so this reads the standard User-Agent header; the
      // value is null if the client sent none.
      _userAgent = request.getHeader("USER-AGENT");
    }
    // Runs on every construction, with or without a request, so each event records this server's
    // configured full host name unless setAppserverId later replaces it.
    _appserverId = ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.appserver.fullhostname");
  }
  
  /**
   * @return the _eventType
   */
  public EventType getEventType()
  {
    return _eventType;
  }

  /**
   * @return the _timestamp
   */
  public Date getTimestamp()
  {
    return _timestamp;
  }

  /**
   * @return the _username
   */
  public String getUsername()
  {
    return _username;
  }
  
  
  /**
   * @return the message
   */
  public String getMessage()
  {
    return _message;
  }

  /**
   * @return the _authProviderId
   */
  public Id getAuthenticationProviderId()
  {
    return _authenticationProviderId;
  }

  /**
   * @return the _session
   */
  public BbSession getSession()
  {
    return _session;
  }
  
  /**
   * @return the _request
   */
  public HttpServletRequest getRequest()
  {
    return _request;
  }
  
  /**
   * @param destServer the _destServer to set
   */
  public void setDestServer(String destServer)
  {
    // Replaces the server name the constructor took from the request, if there was one.
    _destServer = destServer;
  }

  /**
   * @return the _destServer
   */
  public String getDestServer()
  {
    return _destServer;
  }
  
  /**
   * @param originIp the _originIp to set
   */  
  public void setOriginIp(String originIp)
  {
    // Replaces the remote address the constructor took from the request, if there was one.
    _originIp = originIp;
  }

  /**
   * @return the _originIp
   */
  public String getOriginIp()
  {
    return _originIp;
  }
  
  /**
   * @param userAgent the _userAgent to set
   */
  public void setUserAgent(String userAgent)
  {
    _userAgent = userAgent;
  }

  /**
   * @return the _userAgent
   */
  public String getUserAgent()
  {
    return _userAgent;
  }
  
  /**
   * @param appserverId the _appserverId to set
   */
  public void setAppserverId(String appserverId)
  {
    _appserverId = appserverId;
  }

  /**
   * @return the _appserverId
   */
  public String getAppserverId()
  {
    return _appserverId;
  }
  
}
