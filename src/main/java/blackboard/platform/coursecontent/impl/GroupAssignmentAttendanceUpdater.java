package blackboard.platform.coursecontent.impl;

import blackboard.persist.Id;
import blackboard.persist.impl.JdbcQueryHelper;

import java.sql.Connection;

/**
 * Uses the stored procedure sync_agn_limited_attendance() to update Limited Attendance gradable items
 * of a course.
 */
public final class GroupAssignmentAttendanceUpdater
{
  /** The course id */
  private Id _courseId;

  /**
   * Constructor
   *
   * @param courseId
   */
  private GroupAssignmentAttendanceUpdater(Id courseId)
  {
    // Only checked when assertions are enabled; otherwise an invalid id reaches the stored
    // procedure.
    assert Id.isValidPkId(courseId);

     _courseId = courseId;
  }

  /**
   * Factory method, creates a new updater for the given course
   *
   * @param courseId
   * @return GroupAssignmentAttendanceUpdater
   */
  public static GroupAssignmentAttendanceUpdater get(Id courseId)
  {
    return new GroupAssignmentAttendanceUpdater(courseId);
  }

  /**
   * Update group-gradable-item attendance per course
   */
  public void update()
  {
    // A null connection with the call flag set runs this as a callable statement without a
    // connection supplied by the caller.
    JdbcQueryHelper syncSP = new JdbcQueryHelper((Connection) null, "{call sync_agn_limited_attendance(?)}", true);
    syncSP.setId(1, _courseId);
    syncSP.execute();
  }
}
