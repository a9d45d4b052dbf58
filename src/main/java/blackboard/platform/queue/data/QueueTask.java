package blackboard.platform.queue.data;

import blackboard.data.BbObject;
import blackboard.data.ValidationException;
import blackboard.data.ValidationWarning;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.queue.NullQueuedOperation;
import blackboard.platform.queue.QueuedTaskManager;
import blackboard.platform.queue.QueuedTaskManagerFactory;
import blackboard.platform.validation.ConstraintViolation;
import blackboard.platform.validation.constraints.Length;
import blackboard.platform.validation.service.ValidatorFactory;
import blackboard.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Properties;

/**
 * Task queue data object. This object is used to represent a task in the task
 * queue that must be run at some future time, most likely by the administrator.
 * 
 * @see blackboard.platform.queue.QueuedTaskManager
 */
public class QueueTask extends BbObject
{
  private static final long serialVersionUID = -105596057788348280L;

  public static final DataType DATA_TYPE = new DataType(QueueTask.class);

  /**
   * The arguments string is written and read back with this one encoding; changing it would break
   * decoding of stored arguments.
   */
  static final String PROP_ENCODING = "ISO-8859-1";

  /**
   * Builds a new (unsaved) QueueTask object.
   */
  public QueueTask()
  {
    // Type starts as the null operation's code, so an unsaved task fails validation until a real
    // type is set.
    _bbAttributes.setString("Title", null);
    _bbAttributes.setString("Type", NullQueuedOperation.TYPE_CODE);
    _bbAttributes.setJavaEnum("Status", Status.DEFAULT);
    _bbAttributes.setId("InitiatorUserId", Id.UNSET_ID);
    _bbAttributes.setString("EntryNode", null);
    _bbAttributes.setString("ProcessNode", null);
    _bbAttributes.setCalendar("StartDate", null);
    _bbAttributes.setCalendar("EndDate", null);
    _bbAttributes.setString("Arguments", null);
    _bbAttributes.setString("Results", null);
    // Progress starts at 0 so getProgress has a value before any update.
    _bbAttributes.setInteger(QueueTaskDef.PROGRESS,0);
  }

  /**
   * Returns a brief summary of what this task will do. This string is not
   * localized.
   * 
   * @return String
   */
  public String getPersistentTitle()
  {
    return _bbAttributes.getSafeString("Title");
  }

  /**
   * Returns a brief summary of what this task will do, localized using the
   * current user's locale.
   * 
   * @return String
   */
  @Length(max = 255, message = "queue.task.title.length")
  public String getTitle()
  {
    return LocalizationUtil.getEmbeddedBundleString(getPersistentTitle());
  }

  /**
   * Returns a brief summary of what this task will do, localized using the
   * given locale string.
   * 
   * @param strLocale
   * @return String
   */
  public String getTitle(String strLocale)
  {
    return LocalizationUtil.getEmbeddedBundleString(getPersistentTitle(), strLocale);
  }

  /**
   * Sets the summary
   * 
   * @param strTitle
   */
  public void setTitle(String strTitle)
  {
    _bbAttributes.setString("Title", strTitle);
  }

  /**
   * Returns the QueuedOperation type code for this queued task.
   * 
   * @return Type code
   */
  @Length(max = 255, message = "queue.task.type.length")
  public String getType()
  {
    // An empty or missing stored type reads back as the null operation's code, never as null or
    // "".
    String type = _bbAttributes.getString("Type");
    if (StringUtil.isEmpty(type)) {
      type = NullQueuedOperation.TYPE_CODE;
    }

    return type;
  }

  /**
   * Sets the QueuedOperation type code
   * 
   * @param typeCode
   */
  public void setType(String typeCode)
  {
    _bbAttributes.setString("Type", typeCode);
  }

  /**
    Gets the value of the ConcurrencyGroup field

    @return String
   */
  @Length(max = 255, message = "queue.task.concurrency.group.length")
  public String getConcurrencyGroup()
  {
    return(_bbAttributes.getString("ConcurrencyGroup"));
  }

  /**
    Sets the value of the ConcurrencyGroup field

    @param strConcurrencyGroup value to set
   */
  public void setConcurrencyGroup(String strConcurrencyGroup)
  {
      _bbAttributes.setString("ConcurrencyGroup", strConcurrencyGroup);
  }

  /**
   * Returns the status of this task.
   * 
   * @return The status of this queue task.
   */
  public Status getStatus()
  {
    return Status.class.cast(_bbAttributes.getJavaEnum("Status"));
  }

  /**
   * Sets the status of this task.
   * 
   * @param eStatus
   */
  public void setStatus(Status eStatus)
  {
    _bbAttributes.setJavaEnum("Status", eStatus);
  }

  /**
   * Returns the Id of the user that initiated this task.
   * 
   * @return The Id of the initiating user or None if initiated by system.
   */
  public Id getInitiatorUserId()
  {
    return (_bbAttributes.getSafeId("InitiatorUserId"));
  }

  /**
   * Sets the Id of the user that initiated this task.
   * 
   * @param iInitiatorUserId
   *          the Id of the initiating user.
   */
  public void setInitiatorUserId(Id iInitiatorUserId)
  {
    _bbAttributes.setId("InitiatorUserId", iInitiatorUserId);
  }

  /**
   * Returns the entry node into the page for the task
   * 
   * @return string url
   */
  @Length(max = 255, message = "queue.task.entry_node.length")
  public String getEntryNode()
  {
    return (_bbAttributes.getSafeString("EntryNode"));
  }

  /**
   * Sets the entry node into the page for the task
   * 
   * @param strEntryNode
   *          The node
   */
  public void setEntryNode(String strEntryNode)
  {
    _bbAttributes.setString("EntryNode", strEntryNode);
  }

  /**
   * Returns the process node into the page for the task
   * 
   * @return The process node
   */
  @Length(max = 255, message = "queue.task.process_node.length")
  public String getProcessNode()
  {
    return (_bbAttributes.getSafeString("ProcessNode"));
  }

  /**
   * Sets the node into the processing page for the task
   * 
   * @param strProcessNode
   *          The process node for the task
   */
  public void setProcessNode(String strProcessNode)
  {
    _bbAttributes.setString("ProcessNode", strProcessNode);
  }

  /**
   * Returns the start date for the task.
   * 
   * @return Start date for the task or null if none.
   */
  public Calendar getStartDate()
  {
    return _bbAttributes.getCalendar("StartDate");
  }

  /**
   * Sets the start date for the task.
   * 
   * @param cStartDate
   *          Start date of the task or null for none.
   */
  public void setStartDate(Calendar cStartDate)
  {
    _bbAttributes.setCalendar("StartDate", cStartDate);
  }

  /**
   * Returns the end date for the task
   * 
   * @return Scheduled end date for the task if null then there is no scheduled
   *         end date for the task.
   */
  public Calendar getEndDate()
  {
    return _bbAttributes.getCalendar("EndDate");
  }

  /**
   * Sets the scheduled end date for the task.
   * 
   * @param cEndDate
   *          Scheduled end date for the task. If null then no scheduled end
   *          date for the task.
   */
  public void setEndDate(Calendar cEndDate)
  {
    _bbAttributes.setCalendar("EndDate", cEndDate);
  }

  /**
   * Returns a string of the arguments for the task. This string is a
   * serializable representation of the arguments for the task.
   * 
   * @return String of the name/value arguments for the task or null for none.
   */
  public String getArguments()
  {
    return (_bbAttributes.getSafeString("Arguments"));
  }

  /**
   * Sets the arguments for the task
   * 
   * @param strArguments
   *          String of the name/value arguments for the task or null for none.
   */
  public void setArguments(String strArguments)
  {
    _bbAttributes.setString("Arguments", strArguments);
  }

  /**
   * Sets the arguments for the task to be the given properties
   * 
   * @param props
   */
  public void setArguments(Properties props)
  {
    String argString = null;
    try {
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      props.storeToXML(byteStream, null, PROP_ENCODING);
      argString = byteStream.toString(PROP_ENCODING);
    }
    catch (IOException ioe) {
      argString = "error";
    }
    setArguments(argString);
  }

  /**
   * Returns a java.util.Properties object that contains the arguments
   * 
   * @return a java.util.Properties object that contains the arguments
   */
  public Properties getArgumentsAsProperties()
  {
    Properties props = new Properties();
    try {
      // Any failure, including malformed or "error" text, yields an empty Properties rather than
      // an exception.
      props.loadFromXML(new ByteArrayInputStream(getArguments().getBytes(PROP_ENCODING)));
    }
    catch (Exception ex) {
      // empty props
    }
    return props;
  }

  /**
   * Returns the raw (non-localized) results for this task. These results can be
   * filled into a messages string that will then localize those parts.
   * 
   * @return String
   */
  public String getPersistentResults()
  {
    return (_bbAttributes.getSafeString("Results"));
  }

  /**
   * Returns the results for this task. These results will be localized using
   * the current user's locale
   * 
   * @return String
   */
  public String getResults()
  {
    return LocalizationUtil.getEmbeddedBundleString(getPersistentResults());
  }

  /**
   * Sets the results (or completion message) for this task. This is used by the
   * task to notify the user of what happened.
   * 
   * @param strResults
   *          <code>String</code>
   */
  public void setResults(String strResults)
  {
    _bbAttributes.setString("Results", strResults);
  }

  /**
   * Returns the user facing display names for the task's operation.
   * 
   * @return User facing display names for this task
   */
  public String getDisplayableType()
  {
    QueuedTaskManager qtm = QueuedTaskManagerFactory.getInstance();
    return qtm.getOperationDisplayName(getType());
  }

  /**
   * Returns the progress for this task.
   * 
   * @return progress percentage for this task
   */
  public int getProgress()
  {
    // A missing value reads as 0, so callers always get a number.
    Integer progress = _bbAttributes.getInteger(QueueTaskDef.PROGRESS);
    if(progress==null)
    {
      return 0;
    }
    else
    {
      return progress;
    }

  }

  /**
   * Sets the progress for this task
   * @param progress
   */
  public void setProgress(int progress)
  {
    _bbAttributes.setInteger(QueueTaskDef.PROGRESS,progress);
  }

  /**
   * Returns the user facing string representation of this task's status.
   * 
   * @return String representation of the QueueTask's status, using the system
   *         default locale
   */
  public String getDisplayableStatus()
  {
    QueueTask.Status status = getStatus();

    if (status == QueueTask.Status.WAITING) {
      return buildMessage("platform|platform.queuetask.status.waiting");
    }
    else if (status == QueueTask.Status.ASSIGNED) {
      return buildMessage("platform|platform.queuetask.status.assigned");
    }
    else if (status == QueueTask.Status.RUNNING) {
      return buildMessage("platform|platform.queuetask.status.running");
    }
    else if (status == QueueTask.Status.COMPLETE) {
      return buildMessage("platform|platform.queuetask.status.complete");
    }
    else if (status == QueueTask.Status.INCOMPLETE) {
      return buildMessage("platform|platform.queuetask.status.incomplete");
    }
    else if (status == QueueTask.Status.COMPLETE_ERRORS) {
      return buildMessage("platform|platform.queuetask.status.complete.errors");
    }
    // Reached for any status not listed above, including null.
    return buildMessage("platform|platform.queuetask.status.unknown");
  }

  /**
   * Returns the queue task's created date formatted for display using the
   * system's default locale.
   * 
   * @return String representation of the queue task's created date
   */
  public String getDisplayableCreatedDate()
  {
    return getDisplayableCalendar(getCreatedDate(), "");
  }

  /**
   * Returns the queue task's start date formatted for display using the
   * system's default locale.
   * 
   * @return String representation of the queue task's start date, or strIfNull
   *         if the start date is null
   */
  public String getDisplayableStartDate(String strIfNull)
  {
    return getDisplayableCalendar(getStartDate(), strIfNull);
  }

  /**
   * Returns the queue task's end date formatted for display using the system's
   * default locale.
   * 
   * @return String representation of the queue task's end date, or strIfNull if
   *         the end date is null
   */
  public String getDisplayableEndDate(String strIfNull)
  {
    return getDisplayableCalendar(getEndDate(), strIfNull);
  }

  /**
   * Returns a string representation from the provided Calendar object that
   * represents a created, start, or end datetime.
   * 
   * @param cal
   *          Calendar to format
   * @param strIfNull
   *          String to return if the provided Calendar object is null, or if an
   *          exception is thrown when formatting
   * @return Formatted datetime string representing the Calendar, or the
   *         provided string if the Calendar is null
   */
  private String getDisplayableCalendar(Calendar cal, String strIfNull)
  {
    if (cal == null) {
      return strIfNull;
    }

    try {
      BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
      return locale.formatDateTime(cal.getTime(), BbLocale.Date.SHORT, BbLocale.Time.SHORT);
    }
    catch (Exception e) {
      // Formatting failures fall back to the caller's text, the same as a null date.
      return strIfNull;
    }
  }

  /**
   * Returns true if this queued task can be removed from the task queue. Only
   * finished queued tasks can be removed from the UI's Task Queue.
   * 
   * @return True if task's status is a finished status, false otherwise
   */
  public boolean isRemovable()
  {
    if (getStatus() == QueueTask.Status.COMPLETE || getStatus() == QueueTask.Status.INCOMPLETE || getStatus() == QueueTask.Status.COMPLETE_ERRORS) {
      return true;
    }
    return false;
  }

  /**
   * Builds a user facing message from the provided key using an internal bundle
   * and the current user's locale.
   * 
   * @param strKey
   *          Key to use to get the desired message from the bundle
   * @return Message from the bundle using the provided key
   */
  private String buildMessage(String strKey)
  {
    return LocalizationUtil.getEmbeddedBundleString(strKey);
  }

  /**
   * Returns the QueuedTask's data type.
   * 
   * @return The class's DataType value
   */
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.data.BbObject#validate()
   */
  public void validate() throws ValidationException
  {
    ValidationException ve = new ValidationException();

    // Length limits from the @Length annotations on the getters are checked first, then the
    // required fields.
    ConstraintViolation[] violations = ValidatorFactory.getInstance().validate(this);
    ve.addConstraintViolations("maxlength", violations, getDataValidationBundle());

    if (StringUtil.isEmpty(getPersistentTitle())) {
      ve.addWarning(new ValidationWarning("Required field not set.", "Title value must be set."));
    }

    if (StringUtil.isEmpty(getEntryNode())) {
      ve.addWarning(new ValidationWarning("Required field not set.", "EntryNode value must be set."));
    }

    // The null operation's type code counts as unset, so a task must name a real operation to
    // validate.
    if (StringUtil.isEmpty(getType()) || NullQueuedOperation.TYPE_CODE.equals(getType())) {
      ve.addWarning(new ValidationWarning("Required field not set.", "Type value must be set."));
    }

    // Throws only when warnings exist; a task that passes every check returns normally.
    if (ve.getWarnings().size() > 0) {
      throw ve;
    }
  }
  
  private BbResourceBundle getDataValidationBundle()
  {
    return BundleManagerFactory.getInstance().getBundle("data_validation");
  }

  /**
   * Possible statuses for a QueuedTask.
   * <p>
   */
  @EnumValueMapping(values = { "W", "A", "R", "C", "E", "I" })
  public static enum Status
  {
    WAITING, ASSIGNED, RUNNING, COMPLETE, COMPLETE_ERRORS, INCOMPLETE;

    // New tasks and new operations start in this status.
    public static final Status DEFAULT = WAITING;
  }

  /**
   * Used to sort a list of QueueTask objects based on their QueuedOperation
   * type.
   * <p>
   */
  public static class TypeComparator implements Comparator<QueueTask>
  {
    private final QueuedTaskManager _qtm;

    public TypeComparator()
    {
      _qtm = QueuedTaskManagerFactory.getInstance();
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     */
    public int compare(QueueTask qt1, QueueTask qt2)
    {
      // Sorts by localized display name, so order depends on the current locale.
      String type1 = _qtm.getOperationDisplayName(qt1.getType());
      String type2 = _qtm.getOperationDisplayName(qt2.getType());
      return type1.compareTo(type2);
    }
  }

  /**
   * Used to sort a list of QueueTask objects based on their current status.
   * <p>
   */
  public static class StatusComparator implements Comparator<QueueTask>, Serializable
  {
    private static final long serialVersionUID = 4052198133488368156L;

    /*
     * (non-Javadoc)
     * 
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     */
    public int compare(QueueTask qt1, QueueTask qt2)
    {
      Integer status1 = getStatusSortValue(qt1);
      Integer status2 = getStatusSortValue(qt2);
      return status1.compareTo(status2);
    }

    /**
     * Sort order runs waiting 1, assigned 2, running 3, complete 4, incomplete 5; COMPLETE_ERRORS
     * and null get 0 and sort before all others.
     */
    private Integer getStatusSortValue(QueueTask qt)
    {
      if (qt.getStatus() == QueueTask.Status.WAITING) {
        return 1;
      }
      else if (qt.getStatus() == QueueTask.Status.ASSIGNED) {
        return 2;
      }
      else if (qt.getStatus() == QueueTask.Status.RUNNING) {
        return 3;
      }
      else if (qt.getStatus() == QueueTask.Status.COMPLETE) {
        return 4;
      }
      else if (qt.getStatus() == QueueTask.Status.INCOMPLETE) {
        return 5;
      }
      return 0;
    }
  }
}
