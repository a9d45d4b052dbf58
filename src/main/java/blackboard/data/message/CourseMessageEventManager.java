package blackboard.data.message;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.platform.events.BaseEventManager;

/**
 * The manager for CourseMessageEvents.
 *
 */

public class CourseMessageEventManager extends BaseEventManager<CourseMessageEventHandler>
{  
  /**
   * A single shared instance is built when the class loads and is handed out by the factory, so
   * every caller sees the same set of handlers.
   */
  public static final IFactory<CourseMessageEventManager> Factory = SingletonFactory.getFactory(new CourseMessageEventManager());
    
  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.events.BaseEventManager#getExtensionName()
   */

  @Override
  protected String getExtensionName()
  {
    return CourseMessageEventHandler.EXTENSION_POINT;
  }
  
  /**
   * Notifies all registered handlers of the message sent
   * @param sentMsg The message that was sent
   */
  public void handleMessageSent(Message sentMsg)
  {
    // Handlers are called one after another on the caller's thread; an exception thrown by one
    // handler stops the loop, so the handlers after it are not notified.
    for (CourseMessageEventHandler handler : getHandlers())
    {
      handler.messageSent(sentMsg);
    }
  }
  
  /**
   * Notifies all registered handlers of the message deleted
   * @param deletedMsg The message that was deleted
   */
  public void handleMessageDeleted(Message deletedMsg)
  {
    for (CourseMessageEventHandler handler : getHandlers())
    {
      handler.messageDeleted(deletedMsg);
    }
  }
}
