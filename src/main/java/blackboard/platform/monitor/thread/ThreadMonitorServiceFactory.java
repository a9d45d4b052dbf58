/*
 * Holds one ThreadMonitorServiceImpl created at class initialization; every getInstance call
 * returns that same service, which ThreadMonitorTask uses by default.
 */
package blackboard.platform.monitor.thread;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.monitor.thread.impl.ThreadMonitorServiceImpl;

@PublicAPI
public class ThreadMonitorServiceFactory
{
  private static final ThreadMonitorService INSTANCE = new ThreadMonitorServiceImpl();

  public static final ThreadMonitorService getInstance()
  {
    return INSTANCE;
  }
}
