package blackboard.platform.monitor.resource;

/**
 * Interface for the service that retrieves the various resource usage data from
 * the system (e.g. CPU, memory usage)
 */
public interface ResourceMonitorService
{
  /**
   * Returns a CpuPercentageBean object.
   * @return CpuPercentageBean object containing the overall cpu utilization for each category averaged for the period since the last call
   * @throws ResourceMonitoringUnsupportedException
   * 
   */
  public CpuPercentageBean getCpuInfo() throws ResourceMonitoringUnsupportedException;

  /**
   * Returns the cpu utilization for this particular process id
   * @param pid The process id
   * @return The cpu utilization of the process
   * @throws ResourceMonitoringUnsupportedException
   */
  public double getProcessCpuUtil(long pid) throws ResourceMonitoringUnsupportedException;
}
