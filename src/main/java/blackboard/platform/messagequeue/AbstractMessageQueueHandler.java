package blackboard.platform.messagequeue;

import blackboard.platform.impl.services.task.BackendProcessUtil;
import blackboard.platform.log.LogServiceFactory;

/**
 * "Automatic" Message Queue handler that takes care of a few setup concerns.
 * Extend this class and reference the EXTENSION_POINT in the bb-atrributes.xml
 * to allow this handler to be automatically registered/unregistered as it's 
 * appropriate
 * 
 */
public abstract class AbstractMessageQueueHandler implements AutomaticMessageQueueHandler
{
  /**
   * Lower bound for the handler count; the three-argument constructor rejects anything below it.
   */
  private static final int MINIMUM_HANDLER_COUNT = 1;
  
  private final String _queueIdentifier;
  private final boolean _backendProcessorOnly;
  private final int _numConcurrentHandlers;
  
  /**
   * Basic constructor. Uses minimum of one handler.
   * @param queueIdentifier
   * @param backendProcessOnly
   */
  protected AbstractMessageQueueHandler(String queueIdentifier, boolean backendProcessOnly) {
    this(queueIdentifier, backendProcessOnly, MINIMUM_HANDLER_COUNT);
  }
  
  /**
   * This constructor specifies a number of concurrent handlers value
   * @param queueIdentifier
   * @param backendProcessOnly
   * @param numConcurrentHandlers
   */
  protected AbstractMessageQueueHandler(String queueIdentifier, boolean backendProcessOnly, final int numConcurrentHandlers) {
	  // Checked before any field is set, so a handler with zero or negative threads is never
	  // built.
	  if (numConcurrentHandlers < MINIMUM_HANDLER_COUNT) {
		  throw new IllegalArgumentException("Invalid argument " + numConcurrentHandlers
				  + " passed for number of concurrent handlers. Valid value is >= " + MINIMUM_HANDLER_COUNT + ".");
	  }
    _queueIdentifier = queueIdentifier;
    _backendProcessorOnly = backendProcessOnly;
    _numConcurrentHandlers = numConcurrentHandlers;
  }
  
  public void register() {
    // Handlers marked backend-only are registered only on a backend processor node; on other nodes
    // register does nothing.
    if(!_backendProcessorOnly || BackendProcessUtil.isBackendProcessor()) {
      try {
        MessageQueue queue = getMessageQueue();
        // Any existing handler is removed first so the queue ends up with exactly this handler and
        // thread count.
        queue.removeMessageHandler();
        setHandler(queue);
      } catch (Exception e) {
        // Failures are logged, not rethrown, so one failing handler does not stop the caller's
        // registration of others.
        LogServiceFactory.getInstance().logError("Failed to register queue handler", e);
      }
    }
  }
  
  public void unregister() {
    try {
      MessageQueue queue = getMessageQueue();
      // Unlike register, this runs on every node, including those where the handler was never set.
      queue.removeMessageHandler();
    } catch (Exception e) {
      LogServiceFactory.getInstance().logError("Failed to unregister queue handler", e);
    }
  }
  
  public MessageQueue getMessageQueue() throws MessageQueueException {
    return MessageQueueServiceFactory.getInstance().getQueue(_queueIdentifier);
  }
  
  /**
   * Set the message queue handler on the queue.
   * @param queue
   * @throws MessageQueueException thrown if there is an error setting the handler.
   */
  protected void setHandler(MessageQueue queue) throws MessageQueueException {
    // Subclasses can override this to use another setMessageHandler variant, such as the exclusive
    // one.
    queue.setMessageHandler(this, _numConcurrentHandlers);
  }
}
