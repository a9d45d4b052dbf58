package blackboard.platform.monitor.session;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.monitor.MonitorListener;

/**
 * A Listener for Session Events
 * 
 */
@PublicAPI
public interface SessionMonitorListener extends MonitorListener
{

  /**
   * Called when the {@link blackboard.platform.session.BbSession} is created
   * 
   * @param mse SessionMonitorEvent attributes for the created session
   */
  public void sessionCreated(SessionMonitorEvent mse);

  /**
   * Called when the {@link blackboard.platform.session.BbSession} is ended
   * 
   * @param mse SessionMonitorEvent attributes for the ended session
   */
  public void sessionEnded(SessionMonitorEvent mse);
}
