package blackboard.platform.monitor.system;

import blackboard.platform.api.PublicAPI;

/**
 * The Operating System information that is available for the JVM.
 * 
 */
@PublicAPI
public interface OsInfo
{
  /**
   * Number of available processors.
   * @return  number of available processors
   */
  public int getAvailableProcessors();

  /**
   * Operating system version.
   * @return  operating system version
   */
  public String getOsVersion();

  /**
   * Operating system architecture.
   * @return  operating system architecture
   */
  public String getOsArch();

  /**
   * Operating system name.
   * @return the operating system name
   */
  public String getOsName();
}
