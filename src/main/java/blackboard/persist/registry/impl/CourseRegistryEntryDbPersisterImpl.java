/*
 * Writes and removes course_registry rows through the inherited NewBaseDbPersister. persist hands
 * the entry and CourseRegistryEntryDbMap.MAP to doPersist, and each delete builds a query over the
 * same map and runs it with runQuery. Overloads without a Connection forward null to their twins.
 */
package blackboard.persist.registry.impl;

import blackboard.data.ValidationException;
import blackboard.data.registry.CourseRegistryEntry;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.SimpleDeleteQuery;
import blackboard.persist.registry.CourseRegistryEntryDbPersister;

import java.sql.Connection;

/**
 * Writes and deletes course_registry rows through CourseRegistryEntryDbMap.MAP.
 */
public class CourseRegistryEntryDbPersisterImpl extends NewBaseDbPersister<CourseRegistryEntry> implements CourseRegistryEntryDbPersister
{
  public void persist(final CourseRegistryEntry target) throws ValidationException, PersistenceException
  {
    persist(target, null);
  }

  public void persist(final CourseRegistryEntry target, final Connection con) throws ValidationException, PersistenceException
  {
    super.doPersist(CourseRegistryEntryDbMap.MAP, target, con);
  }

  public void deleteById(final Id id) throws KeyNotFoundException, PersistenceException
  {
    deleteById(id, null);
  }

  public void deleteById(final Id id, final Connection con) throws KeyNotFoundException, PersistenceException
  {
    // Deletion by id goes through a DeleteProcedureQuery with an id parameter, unlike the
    // key-based deletes, which build a SimpleDeleteQuery with WHERE filters.
    DeleteProcedureQuery query = new DeleteProcedureQuery(CourseRegistryEntryDbMap.MAP);
    query.addParameter("id", id);
    super.runQuery(query, con);
  }

  public void deleteByKeyAndCourseId(final String key, final Id courseId) throws KeyNotFoundException, PersistenceException
  {
    deleteByKeyAndCourseId(key, courseId, null);
  }

  public void deleteByKeyAndCourseId(final String key, final Id courseId, final Connection con)
    throws KeyNotFoundException, PersistenceException
  {
    SimpleDeleteQuery query = new SimpleDeleteQuery(CourseRegistryEntryDbMap.MAP);
    // Both filters apply, so only the entry with this key in this one course is removed.
    query.addWhere("Key", key);
    query.addWhere("CourseId", courseId);
    super.runQuery(query, con);
  }

  public void deleteByKey(final String key) throws PersistenceException
  {
    SimpleDeleteQuery query = new SimpleDeleteQuery(CourseRegistryEntryDbMap.MAP);
    // Filters on the key alone, so the entry with this key is removed from every course; there is
    // no connection overload.
    query.addWhere("Key", key);
    super.runQuery(query, null);
  }
}
