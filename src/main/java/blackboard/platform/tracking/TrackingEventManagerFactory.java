package blackboard.platform.tracking;

import blackboard.platform.BbServiceManager;

/**
 * Gives the TrackingEventManager service started by the service manager.
 */
public class TrackingEventManagerFactory
{
  public static TrackingEventManager getInstance()
  {
    // The service is looked up on every call, not cached here.
    return (TrackingEventManager) BbServiceManager.safeLookupService(TrackingEventManager.class);
  }
}
