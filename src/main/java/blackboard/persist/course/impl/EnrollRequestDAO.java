/*
 * Looks up and deletes a user's request to join a course, a row of enroll_request keyed by course
 * and user. A missing request is returned as null. Unlike the group tool DAO, instances are made
 * through a public constructor.
 */
package blackboard.persist.course.impl;

import blackboard.data.course.EnrollRequest;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.SimpleSelectQuery;

public class EnrollRequestDAO extends SimpleDAO<EnrollRequest>
{
  public EnrollRequestDAO()
  {
    super(EnrollRequest.class);
  }

  /**
   * @return the request, or null when the user has not asked to join the course
   */
  public EnrollRequest loadByCourseIdUserId(Id courseId, Id userId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("courseId", courseId);
    q.addWhere("userId", userId);
    try
    {
      return getDAOSupport().load(q);
    }
    catch (KeyNotFoundException e)
    {
      // A user with no request is a normal case, so the exception is turned into null.
      return null;
    }
  }

  public void deleteByCourseIdUserId(Id courseId, Id userId)
  {
    // Both keys are matched, so other users' requests for the same course are kept.
    JdbcQueryHelper delete = new JdbcQueryHelper("delete from enroll_request where crsmain_pk1 = ? and users_pk1 = ?");
    delete.setId(1, courseId);
    delete.setId(2, userId);
    delete.executeUpdate();
  }
}
