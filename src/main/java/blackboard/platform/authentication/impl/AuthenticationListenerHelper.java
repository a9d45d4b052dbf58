/*
 * Dispatches an authentication event to each registered authentication listener in turn. A
 * listener's failure is caught inside the loop, so it does not stop the remaining listeners.
 */
package blackboard.platform.authentication.impl;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.platform.authentication.AuthenticationEvent;
import blackboard.platform.authentication.AuthenticationListener;
import blackboard.platform.authentication.EventType;
import blackboard.platform.authentication.log.AuthenticationLogger;
import blackboard.util.ExceptionUtil;

import java.util.Date;
import java.util.List;

public class AuthenticationListenerHelper
{
  public void fireAuthenticationEvent( AuthenticationEvent e )
  {
    // The listener list is looked up again for every event.
    List<AuthenticationListener> authListeners = AuthenticationExtensionHelper.Factory.getInstance()
        .getAllAuthenticationListeners();

    for ( AuthenticationListener authListener : authListeners )
    {
      try
      {
        authListener.onAuthenticationEvent( e );
      }
      catch ( Throwable t )
      {
        // A failing listener is recorded as a new Error event carrying the thrown message and the
        // original event's username, provider id, session and request; the loop then moves on to
        // the next listener.
        AuthenticationLogger.Factory.getInstance().logAuthenticationEvent(
            new AuthenticationEvent( EventType.Error, new Date(), e.getUsername(), t.getMessage(), e
                .getAuthenticationProviderId(), e.getSession(), e.getRequest() ) );
        ExceptionUtil.checkForThreadDeath( t );
      }
    }
  }
  
  public static final IFactory<AuthenticationListenerHelper> Factory = SingletonFactory
      .getFactory( AuthenticationListenerHelper.class );
}
