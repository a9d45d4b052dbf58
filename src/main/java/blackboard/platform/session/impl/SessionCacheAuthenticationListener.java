/*
 * On logout or session expiry, drops everything cached for the event's session: its stored keys
 * and objects through the session manager service, then its entries in the SessionKeyManager.
 * Other event types pass through the switch untouched.
 */
package blackboard.platform.session.impl;

import blackboard.platform.authentication.AuthenticationEvent;
import blackboard.platform.authentication.AuthenticationListener;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionManagerServiceExFactory;
import blackboard.platform.session.SessionKeyManager;

/**
 * Flushes the session key cache and session object cache
 * on events that indicate a session might be removed.
 */
public class SessionCacheAuthenticationListener implements AuthenticationListener
{
  public void onAuthenticationEvent(AuthenticationEvent authEvent)
  {
    BbSession session = authEvent.getSession();
    // There is no default branch, so any other event type is ignored.
    switch(authEvent.getEventType())
    {
      case Logout:
      case SessionExpire:
      {
        BbSessionManagerServiceExFactory.getInstance().removeAllKeys(session);
        BbSessionManagerServiceExFactory.getInstance().removeAllObjects(session);
        SessionKeyManager.getInstance().flushAll(session);
        break;
      }
    }
  }
}
