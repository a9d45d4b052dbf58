/*
 * Holds a mutable record of the operating system's name, version, architecture and processor
 * count. SystemInfoServiceImpl fills it from the operating system management bean, and toString
 * prints it into snapshots.
 */
package blackboard.platform.monitor.system.impl;

import blackboard.platform.monitor.system.OsInfo;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class OsInfoImpl implements OsInfo
{
  @Override
  public int getAvailableProcessors()
  {
    return _availableProcessors;
  }

  /**
   * Holds whatever count the JVM reported when this object was filled; it is never refreshed
   * afterwards.
   */
  public void setAvailableProcessors(int availableProcessors)
  {
    _availableProcessors = availableProcessors;
  }

  @Override
  public String getOsName()
  {
    return _osName;
  }

  public void setOsName(String osName)
  {
    _osName = osName;
  }

  @Override
  public String getOsVersion()
  {
    return _osVersion;
  }

  public void setOsVersion(String osVersion)
  {
    _osVersion = osVersion;
  }

  @Override
  public String getOsArch()
  {
    return _osArch;
  }

  public void setOsArch(String osArch)
  {
    _osArch = osArch;
  }

  @Override
  public String toString()
  {
    // Multi-line reflection output names each field next to its value.
    return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
  }

  private String _osName, _osVersion, _osArch;
  private int _availableProcessors;
}
