/*
 * Reads CPU usage through a shared Sigar object, either for the whole machine as a
 * CpuPercentageBean or for one process id. A native link failure becomes
 * ResourceMonitoringUnsupportedException; any other exception is logged and reported as a null
 * bean or as -1.0.
 */
package blackboard.platform.monitor.resource.impl;

import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.monitor.resource.CpuPercentageBean;
import blackboard.platform.monitor.resource.ResourceMonitorService;
import blackboard.platform.monitor.resource.ResourceMonitoringUnsupportedException;

import org.hyperic.sigar.CpuPerc;
import org.hyperic.sigar.Sigar;

public class ResourceMonitorServiceImpl implements ResourceMonitorService
{
  /**
   * One static Sigar object serves every instance and every call.
   */
  private static final Sigar _sigar = new Sigar();

  @Override
  public CpuPercentageBean getCpuInfo()
  {
    CpuPercentageBean cpuPercBean = new CpuPercentageBean();

    try
    {
      CpuPerc cpuPerc = _sigar.getCpuPerc();

      cpuPercBean.setSysTime(cpuPerc.getSys());
      cpuPercBean.setUserTime(cpuPerc.getUser());
      cpuPercBean.setIdleTime(cpuPerc.getIdle());
      cpuPercBean.setWaitTime(cpuPerc.getWait());
      cpuPercBean.setNiceTime(cpuPerc.getNice());
    }
    catch (UnsatisfiedLinkError ule)
    {
      // UnsatisfiedLinkError is an Error, not an Exception, so it needs its own catch; it is
      // rethrown unlogged as the unchecked unsupported signal.
      throw new ResourceMonitoringUnsupportedException();
    }
    catch (Exception ex)
    {
      LogServiceFactory.getInstance().logError("Error in getting overall CPU utilization information", ex);

      // No partly filled bean is returned; callers must check for null.
      return null;
    }
    
    return cpuPercBean;
  }

  @Override
  public double getProcessCpuUtil(long pid)
  {
    try
    {
      return _sigar.getProcCpu(pid).getPercent();
    }
    catch (UnsatisfiedLinkError ule)
    {
      throw new ResourceMonitoringUnsupportedException();
    }
    catch (Exception ex)
    {
      LogServiceFactory.getInstance().logError("Error in getting process CPU utilization information", ex);

      // -1.0 marks failure, and callers must test for it before using the value.
      return -1.0;
    }
  }
}
