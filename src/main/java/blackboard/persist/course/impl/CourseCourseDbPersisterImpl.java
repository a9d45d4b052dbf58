/*
 * Saves cross-listing rows through the base persister's doPersist with CourseCourseDbMap.MAP.
 * Deletes run a DeleteProcedureQuery built on the same map. Each overload without a Connection
 * calls its twin with null.
 */
package blackboard.persist.course.impl;

import blackboard.data.ValidationException;
import blackboard.data.course.CourseCourse;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.course.CourseCourseDbPersister;

import java.sql.Connection;

public class CourseCourseDbPersisterImpl extends NewBaseDbPersister<CourseCourse> implements CourseCourseDbPersister
{
  @Override
  public void persist(CourseCourse obj) throws ValidationException, PersistenceException
  {
    persist(obj, null);
  }

  @Override
  public void persist(CourseCourse obj, Connection con) throws ValidationException, PersistenceException
  {
    doPersist(CourseCourseDbMap.MAP, obj, con);
  }

  @Override
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
  {
    deleteById(id, null);
  }

  @Override
  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    DeleteProcedureQuery query = new DeleteProcedureQuery(CourseCourseDbMap.MAP);
    // The key is bound under the parameter name "id", which is the name the delete procedure query
    // looks up.
    query.addParameter("id", id);
    runQuery(query, con);
  }
}
