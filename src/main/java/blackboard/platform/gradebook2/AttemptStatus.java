/*
 * Enumerates attempt statuses, each carrying a display name, a numeric database code, a resource
 * bundle key and graded and completed flags, and translates into them from XML names, database
 * strings and IAttempt.Status values. The EnumValueMapping annotation lists codes 1 through 9 as
 * integers, matching the dbValue of the nine constants in order.
 */
package blackboard.platform.gradebook2;

import blackboard.data.gradebook.impl.IAttempt;
import blackboard.persist.impl.mapping.EnumValueMapping;

/**
 * Provides the different statuses that can be assigned to an Attempt contained
 * within a GradeDetail.
 */
@EnumValueMapping(values = { "1", "2", "3", "4", "5", "6", "7", "8", "9" }, integer = true)
public enum AttemptStatus
{
  // Arguments are xml name, database value, bundle key, graded, completed. IN_MORE_PROGRESS and
  // NEEDS_MORE_GRADING reuse the bundle keys of IN_PROGRESS and NEEDS_GRADING, so they show the
  // same label, but unlike those two they are flagged as graded.
  @Deprecated
  NOT_ATTEMPTED("Not Attempted", "1", "gradebook.not_attempted", false, false),
  @Deprecated
  ABANDONED("Abandoned", "2", "gradebook.abandoned", false, false),
  IN_PROGRESS("In Progress", "3", "gradebook.in_progress", false, false),
  @Deprecated
  SUSPENDED("Suspended", "4", "gradebook.suspended", false, false),
  @Deprecated
  CANCELED("Canceled", "5", "gradebook.canceled", false, false),
  NEEDS_GRADING("Needs Grading", "6", "gradebook.needs_grading", false, true),
  COMPLETED("Completed", "7", "gradebook.completed", true, true),
  IN_MORE_PROGRESS("In More Progress", "8", "gradebook.in_progress", true, true),
  NEEDS_MORE_GRADING("Needs more grading", "9", "gradebook.needs_grading", true, true);

  private String _xmlName;

  private String _dbValue;

  private int _dbIntValue;

  private String _bundleKey;
  
  private boolean _graded;
  
  // whether an attempt in this status counts as completed
  private boolean _completed;
  private AttemptStatus(String xmlName, String dbValue, String bundleKey, boolean graded, boolean completed)
  {
    _xmlName = xmlName;
    _dbValue = dbValue;
    // Parsed once at construction, so a non-numeric dbValue would make the enum fail to
    // initialize.
    _dbIntValue = Integer.parseInt(dbValue);
    _bundleKey = bundleKey;
    _graded = graded;
    _completed = completed;
  }

  public String getXmlName()
  {
    return _xmlName;
  }

  public String getDbValue()
  {
    return _dbValue;
  }

  public int getDbIntValue()
  {
    return _dbIntValue;
  }
  
  public String getBundleKey()
  {
    return _bundleKey;
  }

  public boolean isGraded()
  {
    return _graded;
  }
  
  public boolean isCompleted()
  {
	  return _completed;
  }
  
  public static AttemptStatus valueByXmlName(String xmlName)
  {
    for (AttemptStatus status : AttemptStatus.values())
    {
      // Case-insensitive match, so "needs grading" finds NEEDS_GRADING; a null argument throws
      // NullPointerException.
      if (status._xmlName.toUpperCase().equals(xmlName.toUpperCase()))
      {
        return status;
      }
    }

    // Unknown names return null rather than throwing.
    return null;
  }

  public static AttemptStatus fromDbValue(String dbValue)
  {
    for (AttemptStatus status : AttemptStatus.values())
    {
      // Exact string match: "7" gives COMPLETED, while " 7" or null falls through to null.
      if (status._dbValue.equals(dbValue))
      {
        return status;
      }
    }

    return null;
  }

  public static AttemptStatus fromIAttemptStatus(IAttempt.Status status)
  {
    if (status == IAttempt.Status.ABANDONED)
    {
      return AttemptStatus.ABANDONED;
    }
    else if (status == IAttempt.Status.CANCELED)
    {
      return AttemptStatus.CANCELED;
    }
    else if (status == IAttempt.Status.COMPLETED)
    {
      return AttemptStatus.COMPLETED;
    }
    else if (status == IAttempt.Status.IN_PROGRESS)
    {
      return AttemptStatus.IN_PROGRESS;
    }
    else if (status == IAttempt.Status.NEEDS_GRADING)
    {
      return AttemptStatus.NEEDS_GRADING;
    }
    else if (status == IAttempt.Status.NOT_ATTEMPTED)
    {
      return AttemptStatus.NOT_ATTEMPTED;
    }
    else if (status == IAttempt.Status.SAVED)
    {
      // SAVED has no constant of its own and maps to IN_PROGRESS.
      return AttemptStatus.IN_PROGRESS;
    }
    else if (status == IAttempt.Status.SUSPENDED)
    {
      return AttemptStatus.SUSPENDED;
    }
    else if (status == IAttempt.Status.IN_MORE_PROGRESS)
    {
      return AttemptStatus.IN_MORE_PROGRESS;
    }
    else if (status == IAttempt.Status.NEEDS_MORE_GRADING)
    {
      return AttemptStatus.NEEDS_MORE_GRADING;
    }
    else
    {
      // Reached by any status not listed above, including null, since every == comparison is false
      // for null.
      throw new RuntimeException("invalid status");
    }
  }

}
