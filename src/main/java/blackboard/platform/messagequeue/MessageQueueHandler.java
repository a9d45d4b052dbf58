package blackboard.platform.messagequeue;

import blackboard.platform.api.PublicAPI;

/**
 * Allows notification of new messages received for a queue.  Implement this
 * and set it to be called when new messages are sent to a queue.  This is done
 * using the MessageQueue.setMessageHandler() method.
 *
 */
@PublicAPI
public interface MessageQueueHandler
{
  /**
   * Called when a new message arrives in the queue.
   * 
   * @param message message that was sent to the queue
   * @throws Exception allows exceptions to propogate from handlers
   */
  public void onMessage(MessageQueueMessage message) throws Exception;
}
