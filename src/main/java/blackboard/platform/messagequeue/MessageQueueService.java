package blackboard.platform.messagequeue;

import blackboard.platform.api.PublicAPI;

/**
 * Represents the main interaction point with the queueing system.
 *
 */
@PublicAPI
public interface MessageQueueService
{
  /**
   * Gets the queue with the given name.
   * 
   * @param queueName name of the queue to return
   * @return the queue with the given name
   * @throws MessageQueueException thrown if the queue cannot be retrieved
   */
  public MessageQueue getQueue(String queueName) throws MessageQueueException;
}
