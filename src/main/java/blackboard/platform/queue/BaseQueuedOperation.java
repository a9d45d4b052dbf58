package blackboard.platform.queue;

import blackboard.base.InitializationException;
import blackboard.data.task.TaskProgressPercentage;
import blackboard.db.ConnectionManager;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.PersistenceException;
import blackboard.platform.email.EmailExtraInfo;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.queue.data.QueueTask;
import blackboard.platform.queue.persist.QueueTaskDbPersister;

import java.util.Calendar;
import java.util.Map;

/**
 * Base class for QueuedOperations providing common functionality and reasonable
 * defaults.
 */
public abstract class BaseQueuedOperation implements QueuedOperation
{
  /**
   * Starts as QueueTask.Status.DEFAULT, which is WAITING; subclasses set it while executing.
   */
  protected QueueTask.Status _status;
  protected QueueTask _task;
  /**
   * Never assigned here, so getProgressPercentage returns null unless a subclass fills it.
   */
  protected Map<String, TaskProgressPercentage> _progressPercentageList;

  /**
   * Constructor thet sets default status to <code>DEFAULT</code>.
   */
  public BaseQueuedOperation()
  {
    _status = QueueTask.Status.DEFAULT;
  }

  /**
   * Returns the default value of true indicating that this QueueTask type will
   * be listed in the UI. Subclasses can override this behavior to create
   * unlisted QueueTask types.
   * 
   * @return <code>true</code> by default
   */
  public boolean isVisible()
  {
    return true;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * blackboard.platform.queue.QueuedOperation#init(blackboard.platform.queue.
   * data.QueueTask)
   */
  public void init(QueueTask task)
  {
    _task = task;
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.queue.QueuedOperation#getStatus()
   */
  public QueueTask.Status getStatus()
  {
    return _status;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * blackboard.platform.queue.QueuedOperation#setStatus(blackboard.platform
   * .queue.data.QueueTask.Status)
   */
  public void setStatus(QueueTask.Status status)
  {
    _status = status;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * blackboard.platform.queue.QueuedOperation#getStatusDetail(java.lang.String)
   */
  public String getStatusDetail(String strLocale)
  {
    return "";
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * blackboard.platform.queue.QueuedOperation#getStatusSummary(java.lang.String
   * )
   */
  public String getStatusSummary(String strLocale)
  {
    return "";
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.queue.QueuedOperation#isDeleteTaskImmediately()
   */
  public boolean isDeleteTaskImmediately()
  {
    return false;
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.queue.QueuedOperation#getDatabasePriority()
   */
  public ConnectionManager.Priority getDatabasePriority()
  {
    return ConnectionManager.Priority.STANDARD;
  }

  /**
   * Builds a string based off the provided values.
   * 
   * @param strLocale
   *          Locale to use when building the string
   * @param strBundle
   *          Bundle name to use when building the string
   * @param strKey
   *          Key to use when building the string
   * @return String built from the provided values
   */
  protected String buildString(String strLocale, String strBundle, String strKey)
  {
    return QueuedTaskManager.buildString(strLocale, strBundle, strKey);
  }

  /**
   * Builds a string based off the provided values using arguments in the string.
   * 
   * @param strLocale
   *          Locale to use when building the string
   * @param strBundle
   *          Bundle name to use when building the string
   * @param strKey
   *          Key to use when building the string
   * @param args
   *          Object array with values used as arguments in the string
   * @return String built from the provided values
   */
  protected String buildString(String strLocale, String strBundle, String strKey, Object[] args)
  {
    return QueuedTaskManager.buildString(strLocale, strBundle, strKey, args);
  }

  /**
   * Handles tasks that were in the RUNNING or ASSIGNED status, when server was
   * restarted.
   */
  public void recoverDuringStartup(QueuedTaskManager.InternalQueueTask internalTask)
  {
    // A RUNNING task found at startup cannot resume, so it is closed as INCOMPLETE and its user
    // notified; an ASSIGNED task never started, so it goes back to WAITING to be picked up again.
    QueueTask task = internalTask.getQueueTask();
    QueuedTaskManager manager = QueuedTaskManagerFactory.getInstance();
    try {
      if (task.getStatus() == QueueTask.Status.RUNNING) {
        changeTaskStatus(internalTask, QueueTask.Status.INCOMPLETE);
        manager.notifyUser(internalTask, this);
      }
      // Checked after the RUNNING branch on purpose: a task just moved to INCOMPLETE no longer
      // matches ASSIGNED, so at most one branch acts.
      if (task.getStatus() == QueueTask.Status.ASSIGNED) {
        changeTaskStatus(internalTask, QueueTask.Status.WAITING);
      }
    }
    catch (Exception e) {
      LogServiceFactory.getInstance().logError("Unable to run recover task during server startup: " + task.getTitle(), e);
    }
  }

  /**
   * Returns true only when the task was RUNNING or ASSIGNED and was saved as WAITING; any other
   * status is left untouched and gives false.
   */
  protected final boolean changeStatusToWaiting(QueuedTaskManager.InternalQueueTask internalTask)
  {
    try {
      QueueTask task = internalTask.getQueueTask();
      if (task.getStatus() == QueueTask.Status.RUNNING || task.getStatus() == QueueTask.Status.ASSIGNED) {
        task.setStatus(QueueTask.Status.WAITING);
        QueueTaskDbPersister persister = (QueueTaskDbPersister) BbPersistenceManager.getInstance(
            internalTask.getVirtualInstallation()).getPersister("QueueTaskDbPersister");
        persister.persist(task);
        return true;
      }
      return false;
    }
    catch (Exception e) {
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      }
      else {
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * Updates a QueueTask status, results string, and date information.
   */
  private void changeTaskStatus(QueuedTaskManager.InternalQueueTask internalQueueTask, QueueTask.Status newStatus)
      throws PersistenceException, InitializationException
  {
    QueueTask task = internalQueueTask.getQueueTask();
    QueueTaskDbPersister persister = (QueueTaskDbPersister) BbPersistenceManager.getInstance(
        internalQueueTask.getVirtualInstallation()).getPersister("QueueTaskDbPersister");
    task.setStatus(newStatus);
    task.setEndDate(Calendar.getInstance());
    task.setResults("platform|platform.queuetask.msg.incomplete");
    // A failed save is only logged, so the in-memory task may hold a status the database does not.
    try {
      persister.persist(task);
    }
    catch (Exception e) {
      LogServiceFactory.getInstance().logError("Unable to update queued task status to " + newStatus.name() + ".", e);
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.queue.QueuedOperation#isEmailEnabled()
   */
  public boolean isEmailEnabled()
  {
    return true;
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.queue.QueuedOperation#getEmailExtraInfo()
   */
  public EmailExtraInfo getEmailExtraInfo()
  {
    // Null means no extra information is added to the notification email.
    return null;
  }

  /**
   * May return null when a subclass never sets the map.
   */
  public Map<String, TaskProgressPercentage> getProgressPercentage() {
	return _progressPercentageList;
  }

}
