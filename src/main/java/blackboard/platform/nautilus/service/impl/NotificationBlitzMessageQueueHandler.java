package blackboard.platform.nautilus.service.impl;

import blackboard.platform.impl.services.task.BackendProcessUtil;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.messagequeue.AutomaticMessageQueueHandler;
import blackboard.platform.messagequeue.MessageQueue;
import blackboard.platform.messagequeue.MessageQueueMessage;
import blackboard.platform.messagequeue.MessageQueueServiceFactory;
import blackboard.platform.nautilus.internal.NautilusBlitzConfig;
import blackboard.platform.nautilus.service.internal.InternalDiscoveryManagerFactory;
import blackboard.util.ObjectSerializer;

/**
 * Runs the notification blitzes that {@link NautilusQueueScheduler#scheduleBlitz} queues when a course is made available
 * or users are enrolled in a batch.
 */
public class NotificationBlitzMessageQueueHandler implements AutomaticMessageQueueHandler
{
  private MessageQueue _queue;

  public void onMessage( MessageQueueMessage message ) throws Exception
  {
    NautilusBlitzConfig config = (NautilusBlitzConfig) ObjectSerializer.deSerializeObject(
        (String) message.get( NautilusQueueScheduler.PARAM_CONFIG ) );
    InternalDiscoveryManagerFactory.getInstance().processNotificationBlitz( config );
  }

  public void register()
  {
    try
    {
      _queue = MessageQueueServiceFactory.getInstance().getQueue( NautilusQueueScheduler.BLITZ_MESSAGE_QUEUE_NAME );
      _queue.removeMessageHandler();
      // as with the distributor queues, only a backend processor consumes the messages
      if ( BackendProcessUtil.isBackendProcessor() )
      {
        _queue.setMessageHandler( this );
      }
    }
    catch ( Exception e )
    {
      LogServiceFactory.getInstance().logError( "Failed to register the notification blitz queue handler", e );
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
      LogServiceFactory.getInstance().logError( "Failed to unregister the notification blitz queue handler", e );
    }
  }
}
