package blackboard.platform.monitor.session;

import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;

/**
 * Information about a user session.  All available information
 * is from BbSession.
 * 
 */
@PublicAPI
public interface SessionInfo
{

  /**
   * BbSession session id
   */
  public int getSessionId();

  /**
   * BbSession user id
   */
  public Id getUserId();

  /**
   * BbSession user name
   */
  public String getUserName();
  
  /**
   * Returns the authenticated state of the session
   * ie: is the user logged in
   * 
   * @return true if the session is authenticated
   */
  public boolean isAuthenticated();
  
  /**
   * Returns the time the user logged in.
   * 
   * @return the time the user logged in in millis
   */
  public long getLoginTime();  

  /**
   * Returns the last access time of the session
   * 
   * @return the last access time of the session in millis
   */
  public long getLastAccessTime();
}
