package blackboard.platform.security.authentication;

import blackboard.platform.config.ConfigurationService;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionManagerServiceFactory;
import blackboard.util.UuidFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

/**
 * Helpers of the database (RDBMS) authentication module: session ids for login events and the
 * one-time challenge tokens handed to login pages.
 */
class RDBMSAuthUtil
{
  /**
   * Holds one token per session id: a later token for the same id replaces the earlier one.
   */
  private static final Map<Long, String> CHALLENGES = new ConcurrentHashMap<Long, String>();

  static void init(ConfigurationService cfg)
  {
    // Every stored token is dropped on each call, whatever the configuration passed in.
    CHALLENGES.clear();
  }

  /**
   * @return the key of the request's session, or -1 if it has none
   */
  static long getSessionId(HttpServletRequest request)
  {
    BbSession session = BbSessionManagerServiceFactory.getInstance().getSession(request);
    // -1 stands for "no session", so callers can tell it from a real key without a null check.
    return session == null ? -1 : session.getBbSessionKey();
  }

  static String generateChallenge()
  {
    // Each call gives a new UUID string, so no two challenges are expected to repeat.
    return UuidFactory.createUuid();
  }

  static void persistChallengeToken(String token, long sessionId) throws BbSecurityException
  {
    CHALLENGES.put(sessionId, token);
  }
}
