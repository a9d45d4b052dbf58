package blackboard.platform.security;

import blackboard.persist.PersistenceException;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionManagerServiceFactory;
import blackboard.util.UuidFactory;

import javax.servlet.http.HttpServletRequest;

/**
 * One-time tokens ("nonces") kept in the user's session, which forms post back to prove the post
 * came from a page the server rendered.
 */
public class NonceUtil
{
  /**
   * Name of the request parameter that carries the nonce.
   */
  public static final String NONCE_KEY = "blackboard.platform.security.NonceUtil.nonce";

  /**
   * Session key of the nonce that AJAX requests send in a header.
   */
  public static final String AJAX_NONCE_KEY = "blackboard.platform.security.NonceUtil.nonce.ajax";

  /**
   * Creates a new nonce for the given form id and context path and keeps it in the session.
   */
  public static String create(BbSession session, String nonceId, String contextPath) throws PersistenceException
  {
    String nonce = UuidFactory.createUuid();
    // The key joins context path and form id, so each form of each web application has its own
    // nonce. Creating one again for the same pair replaces the earlier nonce.
    session.setGlobalKey(NONCE_KEY + "." + contextPath + "." + nonceId, nonce);
    return nonce;
  }

  /**
   * Returns the AJAX nonce of the request's session, creating it on first use.
   */
  public static String getAjaxNonce(HttpServletRequest request) throws PersistenceException
  {
    BbSession session = BbSessionManagerServiceFactory.getInstance().getSession(request);
    String nonce = session.getGlobalKey(AJAX_NONCE_KEY);
    // Created once per session and then returned unchanged, so every AJAX request of the session
    // sends the same value.
    if (nonce == null)
    {
      nonce = UuidFactory.createUuid();
      session.setGlobalKey(AJAX_NONCE_KEY, nonce);
    }
    return nonce;
  }
}
