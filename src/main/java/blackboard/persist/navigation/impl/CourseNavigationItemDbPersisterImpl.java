/*
 * Saves and deletes per-course navigation-item settings through the course navigation item map. It
 * also switches all of one tool's items on or off in a course with a direct UPDATE. Each overload
 * without a Connection passes null to the overload that takes one.
 */
package blackboard.persist.navigation.impl;

import blackboard.data.ValidationException;
import blackboard.data.navigation.CourseNavigationItem;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.DeleteQuery;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.navigation.CourseNavigationItemDbPersister;
import blackboard.platform.query.Criteria;

import java.sql.Connection;

public class CourseNavigationItemDbPersisterImpl extends NewBaseDbPersister<CourseNavigationItem> implements CourseNavigationItemDbPersister
{
  @Override
  public void persist(CourseNavigationItem obj) throws ValidationException, PersistenceException
  {
    persist(obj, null);
  }

  @Override
  public void persist(CourseNavigationItem obj, Connection con) throws ValidationException, PersistenceException
  {
    doPersist(CourseNavigationItemDbMap.MAP, obj, con);
  }

  @Override
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
  {
    deleteById(id, null);
  }

  @Override
  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    DeleteProcedureQuery query = new DeleteProcedureQuery(CourseNavigationItemDbMap.MAP);
    query.addParameter("id", id);
    runQuery(query, con);
  }

  @Override
  public void deleteByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException
  {
    deleteByCourseId(courseId, null);
  }

  @Override
  public void deleteByCourseId(Id courseId, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // Removes every row whose CourseId matches, using a criteria-built DeleteQuery instead of the
    // delete procedure that deleteById uses.
    DeleteQuery query = new DeleteQuery(CourseNavigationItemDbMap.MAP);
    Criteria criteria = query.getCriteria();
    criteria.add(criteria.createBuilder().equal("CourseId", courseId));
    runQuery(query, con);
  }

  /**
   * Enables or disables, in the course, every navigation item of the application.
   */
  @Override
  public void updateByCourseIdAndApplication(Id courseId, String application, boolean isEnabled) throws PersistenceException
  {
    // The subquery collects the internal handles of every navigation item of the tool, so one
    // statement updates all of the course's rows for them. For example, a tool with two items
    // updates at most two rows, and handles with no row for the course are left as they are.
    JdbcQueryHelper update = new JdbcQueryHelper("UPDATE course_navigation_item SET enabled_ind = ? WHERE crsmain_pk1 = ?"
        + " AND internal_handle IN (SELECT n.internal_handle FROM navigation_item n WHERE n.application = ?)");
    update.setString(1, isEnabled ? "Y" : "N");
    update.setId(2, courseId);
    update.setString(3, application);
    update.executeUpdate();
  }
}
