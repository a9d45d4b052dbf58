package blackboard.platform.monitor.system;

import blackboard.platform.api.PublicAPI;

/**
 * Public API for system information.
 * 
 */
@PublicAPI
public interface SystemInfoService
{
  /**
   * Access to the JVM runtime.
   * @return  the JVM runtime
   */
  public JvmInfo getJvmInfo();

  /**
   * The operating system of the JVM.
   * @return  the operating system
   */
  public OsInfo getOsInfo();
}
