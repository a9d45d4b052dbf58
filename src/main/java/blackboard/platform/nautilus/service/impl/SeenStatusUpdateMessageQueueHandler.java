package blackboard.platform.nautilus.service.impl;

import blackboard.persist.Id;
import blackboard.platform.impl.services.task.BackendProcessUtil;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.messagequeue.AutomaticMessageQueueHandler;
import blackboard.platform.messagequeue.MessageQueue;
import blackboard.platform.messagequeue.MessageQueueMessage;
import blackboard.platform.messagequeue.MessageQueueServiceFactory;
import blackboard.platform.nautilus.service.internal.NautilusCache;
import blackboard.util.ObjectSerializer;

import java.util.Collection;

/**
 * Marks seen the notification recipients that {@link NautilusQueueScheduler#scheduleSeenStatusUpdate} queues when a
 * user views notifications, and drops that user's cached notifications.
 */
public class SeenStatusUpdateMessageQueueHandler implements AutomaticMessageQueueHandler
{
  private MessageQueue _queue;

  @SuppressWarnings( "unchecked" )
  public void onMessage( MessageQueueMessage message ) throws Exception
  {
    Collection<Id> recipientIds = (Collection<Id>) ObjectSerializer.deSerializeObject(
        (String) message.get( NautilusQueueScheduler.PARAM_RECIPIENT_IDS ) );
    Id userId = (Id) ObjectSerializer.deSerializeObject( (String) message.get( NautilusQueueScheduler.PARAM_USER_ID ) );
    new NotificationItemDAO().markNotificationsSeen( recipientIds );
    NautilusCache.getInstance().clearCache( userId );
  }

  public void register()
  {
    try
    {
      _queue = MessageQueueServiceFactory.getInstance().getQueue( NautilusQueueScheduler.SEEN_STATUS_UPDATE_MESSAGE_QUEUE_NAME );
      _queue.removeMessageHandler();
      // as with the distributor queues, only a backend processor consumes the messages
      if ( BackendProcessUtil.isBackendProcessor() )
      {
        _queue.setMessageHandler( this );
      }
    }
    catch ( Exception e )
    {
      LogServiceFactory.getInstance().logError( "Failed to register the seen status queue handler", e );
    }
  }

  public void unregister()
  {
    try
    {
      if ( _queue != null )
      {
        _queue.removeMessageHandler();
      }
    }
    catch ( Exception e )
    {
      LogServiceFactory.getInstance().logError( "Failed to unregister the seen status queue handler", e );
    }
  }
}
