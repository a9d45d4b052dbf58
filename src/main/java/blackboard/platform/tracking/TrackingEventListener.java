package blackboard.platform.tracking;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.tracking.data.TrackingEvent;

/**
 * Receives tracking events related to stats for processing.
 */
@PublicAPI
public interface TrackingEventListener
{
  /**
   * Extension point for tracking event listener.
   */
  public static final String EXTENSION_POINT = "blackboard.platform.trackingEventListener";

  /**
   * Handles a tracking event.
   *
   * @param trackingEvent the tracking event
   */
  public void handleEvent(TrackingEvent trackingEvent);
}
