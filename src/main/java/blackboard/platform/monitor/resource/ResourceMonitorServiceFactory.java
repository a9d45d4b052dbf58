/*
 * Returns one ResourceMonitorServiceImpl, created when the class loads; each getInstance call
 * gives that same object.
 */
package blackboard.platform.monitor.resource;

import blackboard.platform.monitor.resource.impl.ResourceMonitorServiceImpl;

public class ResourceMonitorServiceFactory
{
  private static ResourceMonitorService INSTANCE = new ResourceMonitorServiceImpl();

  public static ResourceMonitorService getInstance()
  {
    return INSTANCE;
  }
}
