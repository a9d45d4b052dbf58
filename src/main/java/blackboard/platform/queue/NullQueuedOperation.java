package blackboard.platform.queue;

import blackboard.platform.queue.data.QueueTask;
import blackboard.util.BundleUtil;

/**
 * Null implementation of the QueuedOperation. This class will be used by the
 * system when it encounters a QueueTask with an unknown type.
 * <p>
 */
public class NullQueuedOperation extends BaseQueuedOperation
{
  /**
   * Also the default Type of a new QueueTask and the value getType falls back to when the stored
   * type is empty.
   */
  public static final String TYPE_CODE = "NullQueuedOperation";

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.queue.QueuedOperation#execute()
   */
  public String execute()
  {
    _status = QueueTask.Status.COMPLETE_ERRORS;
    return "";
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.queue.QueuedOperation#getTypeCode()
   */
  public String getTypeCode()
  {
    return TYPE_CODE;
  }

  /**
   * This null implementation must not be visible anywhere in the system.
   * Overrides default implementation.
   * 
   * @return <code>false</code>
   */
  public boolean isVisible()
  {
    return false;
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.queue.QueuedOperation#getDisplayName()
   */
  public String getDisplayName()
  {
    return BundleUtil.getMessage("platform", "platform.queuetask.type.unknown");
  }
  
  /**
   * This operation does not send emails
   * @return <code>false</code>
   */
  @Override
  public boolean isEmailEnabled()
  {
    return false;
  }
}
