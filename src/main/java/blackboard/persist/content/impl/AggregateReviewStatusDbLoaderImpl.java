/*
 * Loads, for one course, how many of its reviewable content items each user has reviewed, together
 * with the course's total number of reviewable items. loadByCourseId runs two queries in a fixed
 * order. First, LoadReviewableCountByCourseIdQuery counts the course_contents rows with
 * reviewable_ind 'Y'. Then LoadByCourseIdQuery groups the course_contents_reviewed rows by user
 * and puts that total on every AggregateReviewStatus it builds.
 */
package blackboard.persist.content.impl;

import blackboard.data.content.AggregateReviewStatus;
import blackboard.data.user.User;
import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.AggregateReviewStatusDbLoader;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SelectQuery;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

public class AggregateReviewStatusDbLoaderImpl extends NewBaseDbLoader<AggregateReviewStatus>
    implements AggregateReviewStatusDbLoader
{
  @Override
  public List<AggregateReviewStatus> loadByCourseId(Id courseId) throws PersistenceException
  {
    // Delegates to the overload below without a caller-supplied connection.
    return loadByCourseId(courseId, null);
  }

  @Override
  public List<AggregateReviewStatus> loadByCourseId(Id courseId, Connection con) throws PersistenceException
  {
    LoadReviewableCountByCourseIdQuery reviewableQuery = new LoadReviewableCountByCourseIdQuery(courseId);
    // This query must run before LoadByCourseIdQuery is built, because its count is read on the
    // next line and copied into every result.
    _pm.runDbQuery(reviewableQuery, con);

    LoadByCourseIdQuery query = new LoadByCourseIdQuery(courseId, reviewableQuery.getReviewableCount());
    return super.loadList(query, con);
  }

  private static class LoadByCourseIdQuery extends SelectQuery
  {
    Id _courseId;
    int _reviewableCount;

    private LoadByCourseIdQuery(Id courseId, int reviewableCount)
    {
      _courseId = courseId;
      _reviewableCount = reviewableCount;
    }

    /**
     * @see SelectQuery#prepareStatement(java.sql.Connection)
     */
    @Override
    protected Statement prepareStatement(Connection con) throws SQLException
    {
      StringBuilder sql = new StringBuilder();
      // The inner join means users with no reviewed item get no row at all. For example, with 5
      // reviewable items and one user who reviewed 3, the user gets one row with reviewed_count 3.
      sql.append("SELECT ccr.users_pk1 AS users_pk1, COUNT(ccr.users_pk1) AS reviewed_count ");
      sql.append("FROM course_contents cc INNER JOIN course_contents_reviewed ccr ");
      sql.append("     ON cc.pk1 = ccr.course_contents_pk1 ");
      // Only reviewed items that are still flagged reviewable are counted, so reviewed_count stays
      // within the same set as the total count.
      sql.append("WHERE cc.crsmain_pk1=? and cc.reviewable_ind='Y' ");
      sql.append("GROUP BY ccr.users_pk1");

      PreparedStatement stmt = con.prepareStatement(sql.toString());

      // Bind the course id.
      Bb5Util.setId(stmt, 1, _courseId);
      return stmt;
    }

    /**
     * @see SelectQuery#processRow(java.sql.ResultSet)
     */
    @Override
    protected void processRow(ResultSet rst) throws SQLException
    {
      AggregateReviewStatus ars = new AggregateReviewStatus();
      ars.getBbAttributes().setInteger("ReviewedCount", DbUtil.getInteger(rst, "reviewed_count"));
      ars.getBbAttributes().setId("UserId", Bb5Util.unmarshallId(rst, "users_pk1", User.DATA_TYPE, getContainer()));
      // Every row gets the same course-wide total, giving for example ReviewedCount 3 against
      // ReviewableCount 5.
      ars.getBbAttributes().setInteger("ReviewableCount", _reviewableCount);
      ars.getBbAttributes().setId("CourseId", _courseId);
      addResult(ars);
    }
  }

  private static class LoadReviewableCountByCourseIdQuery extends SelectQuery
  {
    Id _courseId;
    int _reviewableCount;

    private LoadReviewableCountByCourseIdQuery(Id courseId)
    {
      _courseId = courseId;
      // A value of -1 means no row has been processed yet.
      _reviewableCount = -1;
    }

    /**
     * @see SelectQuery#prepareStatement(java.sql.Connection)
     */
    @Override
    protected Statement prepareStatement(Connection con) throws SQLException
    {
      StringBuilder sql = new StringBuilder();
      // A COUNT with no GROUP BY returns exactly one row, so a course with no reviewable items
      // gives 0 rather than leaving -1.
      sql.append("select count(pk1) reviewable_count ");
      sql.append("from course_contents  ");
      sql.append("where crsmain_pk1=? and reviewable_ind='Y'");

      PreparedStatement stmt = con.prepareStatement(sql.toString());

      // Bind the course id.
      Bb5Util.setId(stmt, 1, _courseId);
      return stmt;
    }

    /**
     * @see SelectQuery#processRow(java.sql.ResultSet)
     */
    @Override
    protected void processRow(ResultSet rst) throws SQLException
    {
      _reviewableCount = DbUtil.getInteger(rst, "reviewable_count");
      // The count is kept in the field for getReviewableCount and is also added as a query result.
      addResult(_reviewableCount);
    }

    protected int getReviewableCount()
    {
      return _reviewableCount;
    }
  }
}
