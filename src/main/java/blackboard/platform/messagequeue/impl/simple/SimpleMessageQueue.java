/*
 * Holds messages in memory for one queue identifier until a handler is registered, then delivers
 * them synchronously on the calling thread. sendMessage either hands a message straight to the
 * registered handler or appends it to a first-in, first-out list. setMessageHandler drains that
 * list, in arrival order, into the new handler. Handler failures are logged with the queue
 * identifier and are not passed back to the sender.
 */
package blackboard.platform.messagequeue.impl.simple;

import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.messagequeue.MessageQueue;
import blackboard.platform.messagequeue.MessageQueueException;
import blackboard.platform.messagequeue.MessageQueueHandler;
import blackboard.platform.messagequeue.MessageQueueMessage;

import java.util.LinkedList;
import java.util.Queue;

public class SimpleMessageQueue implements MessageQueue
{
  /**
   * Null until a handler is registered; while null, sendMessage buffers instead of delivering.
   */
  private MessageQueueHandler _handler;

  private final String _identifier;
  private final Queue<MessageQueueMessage> _queue;

  public SimpleMessageQueue(String identifier)
  {
    _identifier = identifier;
    _queue = new LinkedList<MessageQueueMessage>();
  }


  public void sendMessage(MessageQueueMessage message) throws MessageQueueException
  {
    try {
      if (_handler != null) {
        _handler.onMessage(message);
      }
      else {
        // With no handler yet, the message waits here until setMessageHandler delivers it.
        _queue.offer(message);
      }
    }
    catch (Exception e) {
      LogServiceFactory.getInstance().logError("Message processing on queue " + _identifier + " failed.", e);
    }
  }

  public void setMessageHandler(MessageQueueHandler handler) throws IllegalStateException, MessageQueueException
  {
    // Only one handler at a time; removeMessageHandler must come first to register another.
    if (_handler != null) {
      throw new IllegalStateException("Handler already registered");
    }
    _handler = handler;
    // Each message is removed before it is handled, so one that fails is logged, not retried, and
    // the loop goes on.
    while (_queue.peek() != null) {
      try {
        _handler.onMessage(_queue.remove());
      }
      catch (Exception e) {
        LogServiceFactory.getInstance().logError("Message processing on queue " + _identifier + " failed." , e);
      }
    }
  }

  public void setMessageHandler(MessageQueueHandler handler, int count) throws IllegalStateException,
      MessageQueueException
  {
    // Ignore count
    setMessageHandler(handler);
  }

  public void setMessageHandler(MessageQueueHandler handler, boolean exclusive) throws IllegalStateException,
      MessageQueueException
  {
    // Ignore attribute.
    setMessageHandler(handler);
  }

  public void removeMessageHandler() throws MessageQueueException
  {
    // Messages sent after this are buffered again until a new handler is set.
    _handler = null;
  }

  public boolean getHasMessageHandler()
  {
    return _handler != null;
  }

  public String getIdentifier()
  {
    return _identifier;
  }

}
