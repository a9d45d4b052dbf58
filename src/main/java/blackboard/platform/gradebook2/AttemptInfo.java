/*
 * Holds a fixed snapshot of one attempt: its id, the course member id, status, start and
 * submission dates, and a boxed Float score that may be null. All values are set once by the
 * constructor and have no setters.
 */
package blackboard.platform.gradebook2;

import blackboard.data.course.CourseMemberNamesCache;
import blackboard.persist.Id;

import java.util.Calendar;

public class AttemptInfo {
  private Id _attemptId;
  private Id _courseUserId;
  private Float _score;
  private AttemptStatus _status;
  private Calendar _startDate;
  private Calendar _submissionDate;

  public AttemptInfo(Id attemptId, Id courseUserId, AttemptStatus status, Calendar startDate,
                     Calendar submissionDate, Float score)
  {
    _attemptId = attemptId;
    _score = score;
    _courseUserId = courseUserId;
    _status = status;
    _startDate = startDate;
    _submissionDate = submissionDate;
  }

  public Id getAttemptId()
  {
    return _attemptId;
  }

  public AttemptStatus getStatus()
  {
    return _status;
  }

  public Id getCourseUserId()
  {
    return _courseUserId;
  }

  public Float getScore()
  {
    return _score;
  }

  public Calendar getSubmissionDate()
  {
    return _submissionDate;
  }

  public Calendar getStartDate()
  {
    return _startDate;
  }

  /**
   * The name is not stored; each call looks it up in CourseMemberNamesCache by the course member
   * id.
   */
  public String getUserName()
  {
    return CourseMemberNamesCache.get().getLocaleName(_courseUserId);
  }
}
