/*
 * Signs LTI launch parameters with OAuth by passing the arguments, HTTP method and URL to the
 * net.oauth library and copying the library's full parameter list back into the caller's map. The
 * caller must pass a mutable map and read the signed parameters from it after the call. If signing
 * fails, the error is logged and swallowed, and the map keeps whatever state it had reached.
 */
package blackboard.platform.proxytool.impl;

import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.proxytool.SecurityProfile;
import blackboard.platform.proxytool.SecurityProfileArgs;

import java.util.List;
import java.util.Map;

import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthMessage;

/**
 * SecurityProfile implementation supporting ProxyTool LTI OAuth authentication.
 *
 */
@SuppressWarnings("WeakerAccess")
public class OAuthSecurityProfile implements SecurityProfile {

  private static final LogService LOG = LogServiceFactory.getInstance();

  @Override
  public boolean supportsSecurityScheme(String scheme) {
    return scheme.equals("lti_oauth_hash_message_security");
  }

  @Override
  public String generateMACAuthenticationToken(Map<String, String> arguments, SecurityProfileArgs args) {
    // Signs the arguments in place, replacing them with the signed OAuth parameters; no token is returned.
    OAuthSecurityProfileArgs oauthArgs = (OAuthSecurityProfileArgs) args;
    try {
      // The callback is added before the message is built so that it is included among the signed
      // parameters.
      arguments.put("oauth_callback", "about:blank");
      OAuthMessage message = new OAuthMessage(oauthArgs.getMethod(), oauthArgs.getUrl(), arguments.entrySet());
      OAuthConsumer consumer = new OAuthConsumer("about:blank", oauthArgs.getKey(), oauthArgs.getSecret(), null);
      OAuthAccessor accessor = new OAuthAccessor(consumer);
      // This adds the oauth_ protocol parameters that are still missing, including the signature,
      // using the consumer key and secret.
      message.addRequiredParameters(accessor);
      List<Map.Entry<String, String>> signedParams = message.getParameters();
      // The map is cleared and then refilled from the signed list. If a key appears more than once
      // in that list, the last value wins.
      arguments.clear();
      for (Map.Entry<String, String> entry : signedParams) {
        arguments.put(entry.getKey(), entry.getValue());
      }
    } catch (Exception e) {
      LOG.logError("Failed OAuth signing.", e);
    }
    return null;
  }

  @Override
  public String generateWebserviceAuthenticationToken(Map<String, String> arguments, SecurityProfileArgs args) {
    throw new UnsupportedOperationException();
  }

}
