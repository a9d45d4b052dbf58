package blackboard.platform.monitor.system;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.monitor.system.impl.SystemInfoServiceImpl;

@PublicAPI
public class SystemInfoServiceFactory
{
  /**
   * Singleton
   */
  private static final SystemInfoService INSTANCE = new SystemInfoServiceImpl();

  /**
   * Retrieve the singleton instance.
   * @return the singleton instance.
   */
  public static SystemInfoService getInstance()
  {
    // The instance is created when this class is initialised, so all callers get the same
    // SystemInfoServiceImpl.
    return INSTANCE;
  }
}
