/*
 * Holds one grade row: a course Id, course, user and data-source batch uids, a reporting period,
 * and an optional Outcome that supplies the grade text; plain setters fill everything except the
 * outcome, which only the one-argument constructor sets.
 */
package blackboard.data.gradebook;

import blackboard.data.gradebook.impl.Outcome;
import blackboard.persist.Id;

public class GradeRecord
{
  /**
   * Starts as Id.UNSET_ID rather than null, so callers can test whether it is set.
   */
  private Id _courseId = Id.UNSET_ID;
  private String _courseBatchUid = null;
  private String _userBatchUid = null;
  private String _dataSourceBatchUid = null;
  private ReportingPeriod _period;

  private Outcome _outcome = null;

  public GradeRecord()
  {
  }

  public GradeRecord(Outcome outcome)
  {
    _outcome = outcome;
  }

  public Id getCourseId()
  {
    return _courseId;
  }

  public void setCourseId(Id courseId)
  {
    _courseId = courseId;
  }

  public String getCourseBatchUid()
  {
    return _courseBatchUid;
  }

  public void setCourseBatchUid(String courseBatchUid)
  {
    _courseBatchUid = courseBatchUid;
  }

  public String getDataSourceBatchUid()
  {
    return _dataSourceBatchUid;
  }

  public void setDataSourceBatchUid(String dataSourceBatchUid)
  {
    _dataSourceBatchUid = dataSourceBatchUid;
  }

  public String getUserBatchUid()
  {
    return _userBatchUid;
  }

  /**
   * Gets the grade.
   * @return the grade
   */
  public String getGrade()
  {
    // The grade is read from the outcome on each call and never stored here, so a record built
    // with the no-argument constructor throws NullPointerException.
    return _outcome.getGrade();
  }

  public void setUserBatchUid(String userBatchUid)
  {
    _userBatchUid = userBatchUid;
  }

  /**
   * Gets the reportingPeriod.
   * @return the reportingPeriod
   */
  public ReportingPeriod getReportingPeriod()
  {
    return _period;
  }

  /**
   * Sets the reportingPeriod.
   * @param rp
   *          the reportingPeriod to set
   */
  public void setReportingPeriod(ReportingPeriod rp)
  {
    this._period = rp;
  }

  public void validate()
  {
  }
}
