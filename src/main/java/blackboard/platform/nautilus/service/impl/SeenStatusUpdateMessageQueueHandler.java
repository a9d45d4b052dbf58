package blackboard.platform.nautilus.service.impl;

import blackboard.persist.Id;
import blackboard.platform.messagequeue.AbstractMessageQueueHandler;
import blackboard.platform.messagequeue.MessageQueueMessage;
import blackboard.platform.nautilus.service.internal.NautilusCache;
import blackboard.util.ObjectSerializer;

import java.util.Collection;

/**
 * Marks seen the notification recipients that {@link NautilusQueueScheduler#scheduleSeenStatusUpdate} queues when a
 * user views notifications, and drops that user's cached notifications; as with the distributor queues, only a backend
 * processor consumes them.
 */
public class SeenStatusUpdateMessageQueueHandler extends AbstractMessageQueueHandler
{
  public SeenStatusUpdateMessageQueueHandler()
  {
    super( NautilusQueueScheduler.SEEN_STATUS_UPDATE_MESSAGE_QUEUE_NAME, true );
  }

  @SuppressWarnings( "unchecked" )
  public void onMessage( MessageQueueMessage message ) throws Exception
  {
    // Both values were queued as serialized strings; the unchecked cast checks only for a
    // Collection, not that its elements are Ids.
    Collection<Id> recipientIds = (Collection<Id>) ObjectSerializer.deSerializeObject(
        (String) message.get( NautilusQueueScheduler.PARAM_RECIPIENT_IDS ) );
    Id userId = (Id) ObjectSerializer.deSerializeObject( (String) message.get( NautilusQueueScheduler.PARAM_USER_ID ) );
    // Marks seen before clearing the cache, so a reload after the clear cannot cache the old seen
    // status again.
    new NotificationItemDAO().markNotificationsSeen( recipientIds );
    NautilusCache.getInstance().clearCache( userId );
  }
}
