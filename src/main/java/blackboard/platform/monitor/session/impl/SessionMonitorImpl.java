/*
 * Turns session start and session end calls into SessionMonitorEvents that carry a start flag.
 * fireEvent reads that flag back to call sessionCreated or sessionEnded on each listener. Neither
 * handle method checks whether monitoring is on before it builds and fires the event.
 */
package blackboard.platform.monitor.session.impl;

import blackboard.platform.monitor.impl.AbstractMonitor;
import blackboard.platform.monitor.session.SessionMonitor;
import blackboard.platform.monitor.session.SessionMonitorEvent;
import blackboard.platform.monitor.session.SessionMonitorListener;
import blackboard.platform.session.BbSession;

/**
 * Reports sessions that start (log in) and end (log out or expire).
 */
public class SessionMonitorImpl extends AbstractMonitor<SessionMonitorEvent, SessionMonitorListener> implements SessionMonitor
{
  public void handleSessionStarted(BbSession session)
  {
    // The true flag is what later sends this event to sessionCreated.
    getMonitorSupport().fireEvent(new SessionMonitorEvent(this, session, true));
  }

  public void handleSessionEnded(BbSession session)
  {
    getMonitorSupport().fireEvent(new SessionMonitorEvent(this, session, false));
  }

  /**
   * Any event whose flag is false, whether from a logout or an expiry, goes to sessionEnded.
   */
  public void fireEvent(SessionMonitorEvent e, SessionMonitorListener l)
  {
    if (e.isSessionStart())
    {
      l.sessionCreated(e);
    }
    else
    {
      l.sessionEnded(e);
    }
  }
}
