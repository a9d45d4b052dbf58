package blackboard.platform.authentication.impl;

import blackboard.platform.authentication.AuthenticationEvent;
import blackboard.platform.authentication.AuthenticationListener;
import blackboard.platform.monitor.session.SessionMonitorServiceFactory;
import blackboard.platform.monitor.session.impl.SessionMonitorImpl;
import blackboard.platform.session.BbSession;

/**
 * An {@link AuthenticationListener} that informs an active session monitor of login, logout, and session expiration
 * events.
 */
public class SessionMonitorAuthenticationListener implements AuthenticationListener
{
  /**
   * Extension id under which this listener is registered.
   */
  public static final String EXTENSION_ID = "blackboard.platform.sessionMonitorAuthListener";

  /*
   * (non-Javadoc)
   * @see
   * blackboard.platform.authentication.AuthenticationListener#onAuthenticationEvent(blackboard.platform.authentication
   * .AuthenticationEvent)
   */
  @SuppressWarnings("incomplete-switch")
  @Override
  public void onAuthenticationEvent(AuthenticationEvent event)
  {
    // Events other than Login, Logout and SessionExpire are ignored on purpose.
    switch (event.getEventType())
    {
      case Login:
        handleSessionStarted(event.getSession());
        break;
      case Logout:
      case SessionExpire:
        handleSessionEnded(event.getSession());
        break;
    }
  }

  /**
   * Handle a session when it is started, if monitoring is turned on.
   * @param session
   */
  private void handleSessionStarted(BbSession session)
  {
    // The cast assumes the monitor service always returns a SessionMonitorImpl; any other
    // implementation throws ClassCastException.
    SessionMonitorImpl monitor = (SessionMonitorImpl) SessionMonitorServiceFactory.getInstance().getMonitor();
    if (monitor.isMonitoring())
    {
      monitor.handleSessionStarted(session);
    }
  }

  /**
   * Handle a session when it has ended, if monitoring is turned on.
   * @param session
   */
  private void handleSessionEnded(BbSession session)
  {
    // Same cast assumption as handleSessionStarted; nothing is recorded while monitoring is off.
    SessionMonitorImpl monitor = (SessionMonitorImpl) SessionMonitorServiceFactory.getInstance().getMonitor();
    if (monitor.isMonitoring())
    {
      monitor.handleSessionEnded(session);
    }
  }
}
