package blackboard.platform.monitor.log;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.monitor.log.impl.LogMonitorServiceImpl;

/**
 * Factory to instantiate a LogMonitorService instance.
 *
 *
 */
@PublicAPI
public class LogMonitorServiceFactory {
  /**
   * Static final instance of LogMonitorService.
   */
  private static final LogMonitorService INSTANCE = new LogMonitorServiceImpl();

  /**
   *
   * @return LogMonitorService
   */
  public static LogMonitorService getInstance() {
    // One shared instance is created when the class loads and returned on every call.
    return INSTANCE;
  }
}
