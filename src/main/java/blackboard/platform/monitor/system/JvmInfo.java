/*
 * Read-only description of the running Java virtual machine: its class and library paths, launch
 * arguments, specification and implementation names and versions, system properties, and start
 * time and uptime. It is marked as public API, so changing these signatures affects outside
 * callers.
 */
package blackboard.platform.monitor.system;

import blackboard.platform.api.PublicAPI;

import java.util.List;
import java.util.Map;

/**
 * Information about the running Java virtual machine.
 */
@PublicAPI
public interface JvmInfo
{
  public String getBootClassPath();

  public boolean isBootClassPathSupported();

  public String getClassPath();

  public List<String> getInputArguments();

  public String getLibraryPath();

  public String getManagementSpecVersion();

  public String getName();

  public String getSpecName();

  public String getSpecVendor();

  public String getSpecVersion();

  public long getStartTime();

  public Map<String, String> getSystemProperties();

  public long getUptime();

  public String getVmName();

  public String getVmVendor();

  public String getVmVersion();

  public String getJreVersion();
}
