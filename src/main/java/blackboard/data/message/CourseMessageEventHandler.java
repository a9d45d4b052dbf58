package blackboard.data.message;

import blackboard.platform.events.EventHandler;

/**
 * The handler for CourseMessage type events.
 *
 */
public interface CourseMessageEventHandler extends EventHandler
{

  /**
   * Extension point name.
   */
  public final static String EXTENSION_POINT = "blackboard.platform.courseMessageEventHandler";

  /**
   * Called when a course message has been sent.
   *
   * @param msg
   *          msg contains information about the course message.
   */
  public void messageSent(Message msg);
  
  /**
   * Called when a course message has been deleted.
   * 
   * @param msg
   *          msg contains information about the course message.
   */
  public void messageDeleted(Message msg);
}
