package blackboard.platform.nautilus.service.impl;

import blackboard.platform.messagequeue.AbstractMessageQueueHandler;
import blackboard.platform.messagequeue.MessageQueueMessage;
import blackboard.platform.nautilus.internal.NautilusBlitzConfig;
import blackboard.platform.nautilus.service.internal.InternalDiscoveryManagerFactory;
import blackboard.util.ObjectSerializer;

/**
 * Runs the notification blitzes that {@link NautilusQueueScheduler#scheduleBlitz} queues when a course is made available
 * or users are enrolled in a batch; as with the distributor queues, only a backend processor consumes them.
 */
public class NotificationBlitzMessageQueueHandler extends AbstractMessageQueueHandler
{
  public NotificationBlitzMessageQueueHandler()
  {
    super( NautilusQueueScheduler.BLITZ_MESSAGE_QUEUE_NAME, true );
  }

  public void onMessage( MessageQueueMessage message ) throws Exception
  {
    // The config arrives as a serialized string under PARAM_CONFIG; the cast throws
    // ClassCastException if another type was queued.
    NautilusBlitzConfig config = (NautilusBlitzConfig) ObjectSerializer.deSerializeObject(
        (String) message.get( NautilusQueueScheduler.PARAM_CONFIG ) );
    // Goes through the transaction-wrapped manager, so the blitz gets that manager's transaction
    // handling.
    InternalDiscoveryManagerFactory.getInstance().processNotificationBlitz( config );
  }
}
