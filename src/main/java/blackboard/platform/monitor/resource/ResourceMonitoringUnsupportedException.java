/*
 * Unchecked signal, with no message, that CPU data cannot be read.
 */
package blackboard.platform.monitor.resource;

public class ResourceMonitoringUnsupportedException extends RuntimeException
{
  private static final long serialVersionUID = -577191770116839686L;
}
