package blackboard.platform.queue;

import blackboard.data.task.TaskProgressPercentage;
import blackboard.db.ConnectionManager;
import blackboard.platform.email.EmailExtraInfo;
import blackboard.platform.queue.data.QueueTask;

import java.util.Map;

/**
 * QueuedOperations are responsible for executing a queued task's logic. When
 * running, they generate a user facing status description, small enough to be
 * displayed in a table column. They also generate a detailed status description
 * that will be displayed in a pop up or other view. These descriptions can be
 * localized. All localized information will be returned in the locale given.
 * <p>
 */
public interface QueuedOperation
{
  /**
   * Identifier under which QueuedOperation implementations are registered.
   */
  public static final String EXTENSION_POINT = "blackboard.platform.queuedOperation";

  /**
   * Sets the QueueTask associated with this task.
   * 
   * @param task
   *          QueueTask to associate with this task
   */
  public void init(QueueTask task);

  /**
   * Executes this task. This method is called by an arbiter (such as
   * QueuedTaskManager) and should not be called directly.
   * 
   * @return Results to be associated with this task's task history
   */
  public String execute() throws InterruptedException;

  /**
   * Returns this task's status. On un-executed tasks, this status will be
   * returned as whatever was set in the task queue data. Once the task is
   * executing, this status should be set by the task itself.
   * 
   * @return <code>QueueTask.Status</code>
   */
  public QueueTask.Status getStatus();

  /**
   * Sets the status of this task.
   * 
   * @param status
   *          QueueTask.Status to set the task to
   */
  public void setStatus(QueueTask.Status status);

  /**
   * Returns a detailed status description.
   * 
   * @param strLocale
   *          Locale to localize the result in
   * @return String describing this task's status
   */
  public String getStatusDetail(String strLocale);

  /**
   * Returns a brief status description.
   * 
   * @param strLocale
   *          Locale to localize the result in
   * @return String describing this task's status
   */
  public String getStatusSummary(String strLocale);

  /**
   * True if the task can be immediately deleted after a task has run. This
   * method is not used for tasks that will be run later in the queue. This
   * method will be called only once after a task has run.
   * 
   * @return boolean saying whether this task can be immediately deleted after
   *         running.
   */
  public boolean isDeleteTaskImmediately();

  /**
   * Performs any processing required when a server is restarted. This method is
   * called for each queued task that is loaded from the queued task database at
   * startup. It should ensure that these tasks are set back into the queue if
   * necessary.
   */
  public void recoverDuringStartup(QueuedTaskManager.InternalQueueTask internalQueueTask);

  /**
   * Returns the type code for this task type.
   * 
   * @return String type code for this QueuedOperation
   */
  public String getTypeCode();

  /**
   * Returns the identifier that we should identify tasks that aren't allowed to
   * have two running at the same time.
   *
   * @return the type code by default
   */
  default public String getConcurrencyGroup()
  {
    return getTypeCode();
  }

  /**
   * Return true if this queued operation should be visible in the UI.
   * 
   * @return true if operation can be visible
   */
  public boolean isVisible();

  /**
   * Returns the display name for this queued operation.
   * 
   * @return Name to display in UI
   */
  public String getDisplayName();

  /**
   * Returns the database priority this task should have when running.
   * 
   * @return task's database priority
   */
  public ConnectionManager.Priority getDatabasePriority();

  /**
   * True if email should be sent after this task has completed.
   * 
   * @return boolean representing if we should send email
   */
  public boolean isEmailEnabled();

  /**
   * Returns information specific to the executed task to be used in the email
   * notification for this task if enabled.
   * 
   * @return EmailExtraInfo containing information about the task that was
   *         executed
   */
  public EmailExtraInfo getEmailExtraInfo();

    /**
     * Map of progress entries keyed by string; implementations may return null.
     */
    Map<String, TaskProgressPercentage> getProgressPercentage();
}
