package blackboard.platform.authentication.impl;

import blackboard.platform.authentication.AuthenticationEvent;
import blackboard.platform.authentication.AuthenticationListener;
import blackboard.platform.authentication.log.AuthenticationLogger;

/**
 * An AuthenticationListener that writes each authentication event it is notified of to the authentication log.
 *
 */
public class AuthenticationLogEventListener implements AuthenticationListener
{
  /**
   * The id this listener is registered under as an extension.
   */
  public static final String EXTENSION_ID = "blackboard.platform.logEventAuthListener";

  @Override
  public void onAuthenticationEvent( AuthenticationEvent event )
  {
    // Events are passed on without filtering; the logger decides whether to record them.
    AuthenticationLogger.Factory.getInstance().logAuthenticationEvent( event );
  }
}
