/*
 * Mutable parameter object describing a gradebook data request: a course and an optional member, a
 * version number, and optional filters for grading period, item, student, custom view, student
 * memberships and columns. It also carries flags for what to include. Constructors fix the course
 * and membership, and setters adjust the rest. setForColumnsOnly(true) switches off grades, item
 * statistics and comments. Calling it after those setters overrides them, and setting them
 * afterwards turns them back on. toString gives a short text summary.
 */
package blackboard.platform.gradebook2;

import blackboard.data.course.CourseMembership;
import blackboard.persist.Id;

import java.util.List;

public class BookDataRequest
{
  private Id _courseId = null;
  private Id _gradingPeriodId = null;
  /**
   * 0 is the version used by every constructor that takes no version argument.
   */
  private long _bookVersionNumber = 0L;
  private Id _itemId = null;
  private boolean _showComments = false;
  /**
   * Grades are included by default; together with _forPosted these are the only flags that start
   * true.
   */
  private boolean _includeGrades = true;
  private Id _studentId = null;
  private Id _customViewId = null;
  private boolean _forGradesOnly = false;
  private boolean _includeItemStat = false;
  private boolean _hasRequiredFullCalculation = false;
  private boolean _forColumnsOnly = false;
  private CourseMembership _courseMembership = null;
  /**
   * Both id lists are stored as given by their setters, with null meaning no list was supplied.
   */
  private List<Id> _studentMembershipIds = null;
  private List<Id> _columnIds = null;
  private Type requestType = null;
  private boolean _forPosted = true;
private boolean _includeInstructorFeedback = false;

public boolean isHasRequiredFullCalculation()
  {
    return _hasRequiredFullCalculation;
  }

  public void setHasRequiredFullCalculation(boolean hasRequiredFullCalculation)
  {
    _hasRequiredFullCalculation = hasRequiredFullCalculation;
  }

  public BookDataRequest(Id courseId) {
    // No membership and version 0; the membership check in the full constructor is skipped because
    // the membership is null.
    this((CourseMembership)null, courseId, 0L);
  }

  public BookDataRequest(Id courseId, long bookVersionNumber) {
    this((CourseMembership)null, courseId, bookVersionNumber);
  }

  public BookDataRequest(CourseMembership courseMembership)
  {
    // courseMembership must be non-null, since its course id is read here; that also makes the
    // assertion in the full constructor hold.
    this(courseMembership, courseMembership.getCourseId(), 0L);
  }

  public BookDataRequest(CourseMembership courseMembership, Id courseId, long bookVersionNumber)
  {
    _courseMembership = courseMembership;
    _courseId = courseId;
    // Checked only when assertions are enabled: a membership, when given, must belong to the same
    // course as courseId.
    assert ((_courseMembership == null) || 
      (_courseMembership.getCourseId().equals(_courseId)));
    _bookVersionNumber = bookVersionNumber;
  }

  public long getBookVersionNumber()
  {
    return this._bookVersionNumber;
  }

  public void setBookVersionNumber(long bookVersionNumber)
  {
    this._bookVersionNumber = bookVersionNumber;
  }

  public Id getCourseId()
  {
    return _courseId;
  }

  public void setCourseId(Id courseId)
  {
    _courseId = courseId;
  }

  public boolean isForGradesOnly()
  {
    return _forGradesOnly;
  }

  public void setForGradesOnly(boolean forGradesOnly)
  {
    _forGradesOnly = forGradesOnly;
  }

  public Id getGradingPeriodId()
  {
    return _gradingPeriodId;
  }

  public void setGradingPeriodId(Id gradingPeriodId)
  {
    this._gradingPeriodId = gradingPeriodId;
  }

  public boolean isIncludeGrades()
  {
    return _includeGrades;
  }

  public void setIncludeGrades(boolean includeGrades)
  {
    _includeGrades = includeGrades;
  }
  
  public boolean isIncludeInstructorFeedback()
  {
	  return _includeInstructorFeedback;
  }
  
  public void setIncludeInstructorFeedback(boolean includeInstructorFeedback)
  {
	  _includeInstructorFeedback = includeInstructorFeedback;
  }

  public Id getItemId()
  {
    return _itemId;
  }

  public void setItemId(Id itemId)
  {
    _itemId = itemId;
  }

  public boolean isShowComments()
  {
    return _showComments;
  }

  public void setShowComments(boolean showComments)
  {
    _showComments = showComments;
  }

  public Id getStudentId()
  {
    return _studentId;
  }

  public void setStudentId(Id studentId)
  {
    _studentId = studentId;
  }

  public Id getCustomViewId()
  {
    return _customViewId;
  }

  public void setCustomViewId(Id customViewId)
  {
    _customViewId = customViewId;
  }

  public boolean isIncludeItemStat()
  {
    return _includeItemStat;
  }

  public void setIncludeItemStat(boolean includeItemStat)
  {
    _includeItemStat = includeItemStat;
  }

  public String toString()
  {
    StringBuilder sb = new StringBuilder("gb request [");
    // Null ids are left out, while the version and stat flag always appear. For example, a
    // course-only request with default values prints "gb request [ courseId: <id> version: 0
    // include stat: false]".
    if (_courseId != null) {
      sb.append(" courseId: ");
      sb.append(_courseId);
    }

    if (_studentId != null) {
      sb.append(" studentId: ");
      sb.append(_studentId);
    }

    if (_itemId != null) {
      sb.append(" itemId: ");
      sb.append(_itemId);
    }

    sb.append(" version: ");
    sb.append(_bookVersionNumber);
    sb.append(" include stat: ");
    sb.append(_includeItemStat);

    if (_forColumnsOnly) {
      sb.append(" for columns only ");
    }

    sb.append("]");

    return sb.toString();
  }

  public void setForColumnsOnly(boolean forColumnsOnly)
  {
    _forColumnsOnly = forColumnsOnly;

    // Turning columns-only on clears grades, statistics and comments; turning it off again
    // restores none of them.
    if (_forColumnsOnly) {
      _includeGrades = false;
      _includeItemStat = false;
      _showComments = false;
    }
  }

  public boolean isForColumnsOnly()
  {
    return _forColumnsOnly;
  }

  public CourseMembership getCourseMembership()
  {
    return _courseMembership;
  }

  public void setCourseMembership(CourseMembership courseMembership)
  {
    _courseMembership = courseMembership;
  }

  public List<Id> getStudentMembershipIds()
  {
    return _studentMembershipIds;
  }

  public void setStudentMembershipIds(List<Id> studentMembershipIds)
  {
    _studentMembershipIds = studentMembershipIds;
  }

  public List<Id> getColumnIds()
  {
    return _columnIds;
  }

  public void setColumnIds(List<Id> columnIds)
  {
    _columnIds = columnIds;
  }

  public Type getRequestType()
  {
    return requestType;
  }

  public void setRequestType(Type requestType)
  {
    this.requestType = requestType;
  }

  public boolean isForPosted()
  {
    return _forPosted;
  }

  public void setForPosted(boolean _forPosted)
  {
    // The parameter shares the field's name, so this. is needed to assign the field.
    this._forPosted = _forPosted;
  }

  /**
   * The only request kind; the requestType field starts as null until setRequestType is called.
   */
  public static enum Type
  {
    STUDENT_MEMBERSHIP_LIST_AND_COLUMN_LIST;
  }
}
