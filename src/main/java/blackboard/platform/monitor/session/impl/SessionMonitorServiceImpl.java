/*
 * Creates the single session monitor together with the service and registers it in the
 * constructor. getMonitor therefore returns the same instance that the registered list holds.
 */
package blackboard.platform.monitor.session.impl;

import blackboard.platform.monitor.impl.AbstractMonitorService;
import blackboard.platform.monitor.session.SessionMonitor;
import blackboard.platform.monitor.session.SessionMonitorService;

/**
 * Holds the single {@link SessionMonitorImpl}.
 */
public class SessionMonitorServiceImpl extends AbstractMonitorService<SessionMonitor> implements SessionMonitorService
{
  /**
   * Built when the field is initialised, before the constructor body runs, so it exists by the
   * time addMonitor is called.
   */
  private final SessionMonitorImpl _monitor = new SessionMonitorImpl();

  public SessionMonitorServiceImpl()
  {
    addMonitor(_monitor);
  }

  public SessionMonitor getMonitor()
  {
    return _monitor;
  }
}
