package blackboard.platform.session;

import blackboard.platform.CorePlatformService;
import blackboard.platform.SingletonService;
import blackboard.platform.api.PublicAPI;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@PublicAPI
public interface BbSessionManagerService extends CorePlatformService, SingletonService
{
  /**
   * Locates a BbSession by read the sessionId parameter from the request.
   *
   * If no BbSession can be found this method returns null.
   * This method still aggressively attempts to populate request parameters such
   * as System and User Context parameters, as they may be needed to populate favicons
   * for non-existent sessions.
   */
  BbSession getSession(HttpServletRequest req);
    
  /**
   * Locates a BbSession by read the sessionId parameter from the request. Failing that, it attempts to create create a new session
   * based on request attributes. If unable to locate or create a session, this method redirects the session to /webapps/portal/initSession.jsp
   * which will then redirect to the configured cold start page.
   *  
   * The request should not be null, or results are undefined   * 
   *
   * A null return value indicates that a redirect was sent to the response.
   * 
   * @param request
   * @return BbSession
   * @throws If an error occurs handling this request an appropriate exception is thrown and subsequently
   * this request NEEDS TO BE TERMINATED, not doing so can result in undefined behavior in the client.
   */
  BbSession safeGetSession(HttpServletRequest request, HttpServletResponse response);

  /**
   * Returns the current list of active sessions 
   */
  List<BbSession> getActiveSessionList();
}
