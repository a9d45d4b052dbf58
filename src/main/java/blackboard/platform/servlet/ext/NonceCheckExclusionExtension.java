package blackboard.platform.servlet.ext;

import javax.servlet.http.HttpServletRequest;

/**
 * Extension point "blackboard.platform.nonceCheckExclusion": lets a module mark POST requests
 * that need no nonce check.
 */
public interface NonceCheckExclusionExtension
{
  /**
   * @return true if the request is known to be safe without a nonce, or was already reported
   */
  public Boolean knownSafePOSTorLoggedAlready(HttpServletRequest request, String requestUri);
}
