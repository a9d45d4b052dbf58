package blackboard.platform.monitor.session;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.monitor.session.impl.SessionMonitorServiceImpl;

/**
 * Session monitor service factory
 * 
 */
@PublicAPI
public class SessionMonitorServiceFactory
{
  /**
   * Singleton
   */
  private static final SessionMonitorService INSTANCE = new SessionMonitorServiceImpl();

  /**
   * Retrieve the singleton instance.
   * @return the singleton instance.
   */
  public static SessionMonitorService getInstance()
  {
    // Built once when the class loads; every caller shares this one SessionMonitorServiceImpl.
    return INSTANCE;
  }
}
