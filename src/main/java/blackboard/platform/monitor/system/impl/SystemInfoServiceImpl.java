/*
 * Reads JVM and operating system details from the platform management beans and copies them into
 * new JvmInfoImpl and OsInfoImpl objects. Each call reads the beans again, so a result reflects
 * the moment of that call, and no state is kept between calls. Both readings run inside
 * AccessController.doPrivileged, so under a security manager they use this class's own permissions
 * rather than those of the calling code.
 */
package blackboard.platform.monitor.system.impl;

import blackboard.platform.monitor.system.JvmInfo;
import blackboard.platform.monitor.system.OsInfo;
import blackboard.platform.monitor.system.SystemInfoService;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.security.AccessController;
import java.security.PrivilegedAction;

public class SystemInfoServiceImpl implements SystemInfoService
{
  @Override
  public JvmInfo getJvmInfo()
  {
    return AccessController.doPrivileged(new PrivilegedAction<JvmInfo>()
    {
      @Override
      public JvmInfo run()
      {
        JvmInfoImpl jvo = new JvmInfoImpl();
        RuntimeMXBean rmb = ManagementFactory.getRuntimeMXBean();
        jvo.setBootClassPathSupported(rmb.isBootClassPathSupported());
        jvo.setBootClassPath(rmb.getBootClassPath());
        jvo.setClassPath(rmb.getClassPath());
        jvo.setInputArguments(rmb.getInputArguments());
        // The JRE version comes from the java.version system property, because the bean reports
        // only VM and specification versions.
        jvo.setJreVersion(System.getProperty("java.version"));
        jvo.setLibraryPath(rmb.getLibraryPath());
        jvo.setManagementSpecVersion(rmb.getManagementSpecVersion());
        jvo.setName(rmb.getName());
        jvo.setSpecName(rmb.getSpecName());
        jvo.setSpecVendor(rmb.getSpecVendor());
        jvo.setSpecVersion(rmb.getSpecVersion());
        // The bean gives start time in milliseconds since the epoch and uptime in milliseconds
        // since start, so uptime differs on every call.
        jvo.setStartTime(rmb.getStartTime());
        jvo.setSystemProperties(rmb.getSystemProperties());
        jvo.setUptime(rmb.getUptime());
        jvo.setVmName(rmb.getVmName());
        jvo.setVmVendor(rmb.getVmVendor());
        jvo.setVmVersion(rmb.getVmVersion());
        return jvo;
      }
    });
  }

  @Override
  public OsInfo getOsInfo()
  {
    return AccessController.doPrivileged(new PrivilegedAction<OsInfo>()
    {
      @Override
      public OsInfo run()
      {
        // Processor count is the number available to the JVM at this instant and can change
        // between calls.
        OperatingSystemMXBean bean = ManagementFactory.getOperatingSystemMXBean();
        OsInfoImpl os = new OsInfoImpl();
        os.setAvailableProcessors(bean.getAvailableProcessors());
        os.setOsArch(bean.getArch());
        os.setOsName(bean.getName());
        os.setOsVersion(bean.getVersion());
        return os;
      }
    });
  }
}
