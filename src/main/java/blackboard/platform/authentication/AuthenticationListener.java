package blackboard.platform.authentication;

import blackboard.platform.api.PublicAPI;

/**
 * This interface may be implemented to receive notifications about
 * Authentication events.
 *
 */
@PublicAPI
public interface AuthenticationListener
{
  /**
   * Identifier under which listener implementations are registered to receive every event.
   */
  String EXTENSION_POINT = "blackboard.platform.authListener";

  /**
   * Callback for the listener to receive the
   * AuthenticationEvent details.
   * @param evt
   */
  void onAuthenticationEvent(AuthenticationEvent evt);
}
