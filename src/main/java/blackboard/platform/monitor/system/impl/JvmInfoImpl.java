/*
 * Holds a plain, mutable record of facts about the running Java virtual machine. Each value has a
 * private field, a getter required by JvmInfo and a public setter. Nothing is computed here.
 * SystemInfoServiceImpl fills a fresh instance from the runtime management bean and hands it out
 * as a JvmInfo, and toString renders every field into a snapshot's system-info text. No setter
 * checks its argument, so object fields stay null, and primitives stay zero or false, until they
 * are set.
 */
package blackboard.platform.monitor.system.impl;

import blackboard.platform.monitor.system.JvmInfo;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class JvmInfoImpl implements JvmInfo
{
  @Override
  public String getBootClassPath()
  {
    return _bootClassPath;
  }

  public void setBootClassPath(String bootClassPath)
  {
    _bootClassPath = bootClassPath;
  }

  @Override
  public boolean isBootClassPathSupported()
  {
    return _bootClassPathSupported;
  }

  public void setBootClassPathSupported(boolean bootClassPathSupported)
  {
    _bootClassPathSupported = bootClassPathSupported;
  }

  @Override
  public String getClassPath()
  {
    return _classPath;
  }

  public void setClassPath(String classPath)
  {
    _classPath = classPath;
  }

  @Override
  public List<String> getInputArguments()
  {
    return _inputArguments;
  }

  /**
   * Stores the caller's list reference itself, so any later change to that list shows through
   * getInputArguments.
   */
  public void setInputArguments(List<String> inputArguments)
  {
    _inputArguments = inputArguments;
  }

  @Override
  public String getLibraryPath()
  {
    return _libraryPath;
  }

  public void setLibraryPath(String libraryPath)
  {
    _libraryPath = libraryPath;
  }

  @Override
  public String getManagementSpecVersion()
  {
    return _managementSpecVersion;
  }

  public void setManagementSpecVersion(String managementSpecVersion)
  {
    _managementSpecVersion = managementSpecVersion;
  }

  @Override
  public String getName()
  {
    return _name;
  }

  public void setName(String name)
  {
    _name = name;
  }

  @Override
  public String getSpecName()
  {
    return _specName;
  }

  public void setSpecName(String specName)
  {
    _specName = specName;
  }

  @Override
  public String getSpecVendor()
  {
    return _specVendor;
  }

  public void setSpecVendor(String specVendor)
  {
    _specVendor = specVendor;
  }

  @Override
  public String getSpecVersion()
  {
    return _specVersion;
  }

  public void setSpecVersion(String specVersion)
  {
    _specVersion = specVersion;
  }

  @Override
  public long getStartTime()
  {
    return _startTime;
  }

  public void setStartTime(long startTime)
  {
    _startTime = startTime;
  }

  @Override
  public Map<String, String> getSystemProperties()
  {
    return _systemProperties;
  }

  /**
   * Keeps the given map reference as is; changes made to it afterwards by its owner are visible
   * through getSystemProperties.
   */
  public void setSystemProperties(Map<String, String> systemProperties)
  {
    _systemProperties = systemProperties;
  }

  @Override
  public long getUptime()
  {
    return _uptime;
  }

  public void setUptime(long uptime)
  {
    _uptime = uptime;
  }

  @Override
  public String getVmName()
  {
    return _vmName;
  }

  public void setVmName(String vmName)
  {
    _vmName = vmName;
  }

  @Override
  public String getVmVendor()
  {
    return _vmVendor;
  }

  public void setVmVendor(String vmVendor)
  {
    _vmVendor = vmVendor;
  }

  @Override
  public String getVmVersion()
  {
    return _vmVersion;
  }

  public void setVmVersion(String vmVersion)
  {
    _vmVersion = vmVersion;
  }

  @Override
  public String getJreVersion()
  {
    return _jreVersion;
  }

  public void setJreVersion(String jreVersion)
  {
    _jreVersion = jreVersion;
  }

  @Override
  public String toString()
  {
    // Reflection prints every field by its underscore name, one per line, so a field added to this
    // class appears in snapshot output with no change here.
    return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
  }

  private Map<String, String> _systemProperties;
  private List<String> _inputArguments;
  private String _bootClassPath, _classPath, _libraryPath, _managementSpecVersion,
      _name, _specName, _specVendor, _specVersion, _jreVersion, _vmName, _vmVendor, _vmVersion;
  /**
   * As SystemInfoServiceImpl fills them, start time is milliseconds since the epoch and uptime is
   * milliseconds since the JVM started.
   */
  private long _startTime, _uptime;
  /**
   * Kept next to _bootClassPath so a reader can tell whether the JVM reports boot class path
   * support at all.
   */
  private boolean _bootClassPathSupported;
}
