/*
 * Removes a course's access statistics with one SQL delete on activity_accumulator. Only
 * COURSE_ACCESS and CONTENT_ACCESS events are removed.
 */
package blackboard.platform.course.recycle.impl;

import blackboard.data.course.Course;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.ModificationQuery;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

public class StatisticsRecycleHandler extends AbstractRecycleHandler {
  /**
   * Other event types for the course stay in the table.
   */
  private static final String DELETE_SQL = "DELETE FROM activity_accumulator WHERE course_pk1 = ? AND event_type in ('COURSE_ACCESS', 'CONTENT_ACCESS')";

  public StatisticsRecycleHandler(Course course) {
    super(course);
  }

  @Override
  public void execute() {
    try {
      // Anonymous ModificationQuery that supplies only the statement; running and closing it are
      // left to the base class.
      new ModificationQuery() {
        @Override
        protected Statement prepareStatement(Connection con) throws SQLException {
          PreparedStatement stmt = con.prepareStatement(DELETE_SQL);
          // Binds the course id to the single placeholder at index 1.
          Bb5Util.setId(stmt, 1, _course.getId());
          return stmt;
        }
      }.run();
    } catch (PersistenceException e) {
      throw new PersistenceRuntimeException(e);
    }
  }
}
