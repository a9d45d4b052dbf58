package blackboard.platform.messagequeue;

import blackboard.platform.api.PublicAPI;

/**
 * Allows interaction with a message queue.  Instances of this class should be retrieved via the
 * MessageQueueServiceFactory.
 *
 */
@PublicAPI
public interface MessageQueue
{
  /**
   * Sets the message handler, replacing any existing message handler for
   * this queue.  This can be set on a single node in a cluster to serve
   * as the message handler for the queue.  This will also cause the
   * specified handler to be called for any existing messages on the queue.
   * To get a better idea of whether or not a message handler already exists,
   * call getHasMessageHandler() before calling this, although there is no
   * guarantee that it will hold true between calls.  This version assumes
   * a single handler thread.
   * 
   * @param handler handler instance to serve as the message handler
   * @throws MessageQueueException thrown if there is an error setting the handler
   */
  public void setMessageHandler(MessageQueueHandler handler)
    throws IllegalStateException, MessageQueueException;
  
  /**
   * Sets the message handler, replacing any existing message handler for
   * this queue.  This can be set on a single node in a cluster to serve
   * as the message handler for the queue.  This will also cause the
   * specified handler to be called for any existing messages on the queue.
   * To get a better idea of whether or not a message handler already exists,
   * call getHasMessageHandler() before calling this, although there is no
   * guarantee that it will hold true between calls.  Allows you to specify
   * the number of concurrent handler threads you wish to use.
   * 
   * @param handler handler instance to serve as the message handler
   * @param numConcurrentHandlers the number of asynchronous handler threads
   * @throws MessageQueueException thrown if there is an error setting the handler
   */
  public void setMessageHandler(MessageQueueHandler handler, int numConcurrentHandlers)
	    throws IllegalStateException, MessageQueueException;
  
  /**
   * Sets the message handler, replacing any existing message handler for
   * this queue.  This can be set on a single node in a cluster to serve
   * as the message handler for the queue.  This will also cause the
   * specified handler to be called for any existing messages on the queue.
   * To get a better idea of whether or not a message handler already exists,
   * call getHasMessageHandler() before calling this, although there is no
   * guarantee that it will hold true between calls.  The exclusive property affects how
   * the consumer subscribes to the queue.  A value of true requests a Queue Consumer
   * to have a exclusive access to the queue.  A value of false allows for shared access.
   * 
   * @param handler handler instance to serve as the message handler
   * @param exclusive flag to indicate whether consumer should be exclusive
   * @throws MessageQueueException thrown if there is an error setting the handler
   */
  public void setMessageHandler(MessageQueueHandler handler, boolean exclusive)
	    throws IllegalStateException, MessageQueueException;
  
  /**
   * Removes the message handler associated with this queue.  With multiple
   * handler threads, this will block until all of the current handlers have
   * finished.
   * 
   * @throws MessageQueueException thrown if there is a problem removing the hanlder
   */
  public void removeMessageHandler() throws MessageQueueException;
  
  /**
   * Tests whether there is currently a message handler for this queue.
   * 
   * @return true if there is a message handler, false otherwise
   */
  public boolean getHasMessageHandler();
  
  /**
   * Sends a new message to the queue.  The message will remain on the queue
   * until a handler is associated with it or it expires after a configured
   * period of time.
   * 
   * @throws MessageQueueException thrown if there is a problem sending the message
   * @param message message to be sent
   */
  public void sendMessage(MessageQueueMessage message) throws MessageQueueException;
}
