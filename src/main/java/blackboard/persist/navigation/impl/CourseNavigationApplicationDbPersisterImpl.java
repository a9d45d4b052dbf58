/*
 * Saves and deletes course navigation applications and keeps the NavigationCache singleton in step
 * with each change. Every method writes to the database first and then updates the cache: persist
 * puts the saved object in the cache, and each delete flushes the entries it removed. If the cache
 * step throws, the database change has already run, and the error surfaces as
 * PersistenceException. Each public method has an overload without a Connection that passes null.
 */
package blackboard.persist.navigation.impl;

import blackboard.data.ValidationException;
import blackboard.data.navigation.CourseNavigationApplication;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.navigation.CourseNavigationApplicationDbPersister;

import java.sql.Connection;

/**
 * DbPersister implementation for CourseNavigationApplication.
 */
public class CourseNavigationApplicationDbPersisterImpl extends NewBaseDbPersister<CourseNavigationApplication> implements CourseNavigationApplicationDbPersister
{
  public void persist(CourseNavigationApplication coursenavapp) throws ValidationException, PersistenceException
  {
    persist(coursenavapp, null);
  }

  public void persist(CourseNavigationApplication coursenavapp, Connection con) throws ValidationException, PersistenceException
  {
    // The database write runs first, so the cache is touched only when doPersist returns without
    // an exception.
    super.doPersist(CourseNavigationApplicationDbMap.MAP, coursenavapp, con);

    try
    {
      // Caches the saved object with the flag false, whereas the loader passes true after a
      // database read.
      NavigationCache.getInstance().putCourseNavAppInCache(coursenavapp, false);
    }
    catch ( Exception ex )
    {
      throw new PersistenceException("Problem putting course nav app in cache.", ex);
    }
  }

  /**
   * @see blackboard.persist.navigation.CourseNavigationApplicationDbPersister#deleteById(blackboard.persist.Id)
   */
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
  {
    deleteById(id, null);
  }

  /**
   * @see blackboard.persist.navigation.CourseNavigationApplicationDbPersister#deleteById(blackboard.persist.Id, java.sql.Connection)
   */
  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // Delete procedure driven by the db map; the "id" parameter names the map's pk1 property.
    DeleteProcedureQuery query = new DeleteProcedureQuery(CourseNavigationApplicationDbMap.MAP);
    query.addParameter("id", id);
    super.runQuery(query, con);
    
    try
    {
      // Flushes by the id's external string, the same key form that loadById reads from the cache.
      NavigationCache.getInstance().flushCourseNavAppById(id.toExternalString());
    }
    catch ( Exception ex )
    {
      throw new PersistenceException("Problem flushing course nav app from cache.", ex);
    }    
  }

  /**
   * @see blackboard.persist.navigation.CourseNavigationApplicationDbPersister#deleteByCourseId(blackboard.persist.Id)
   */
  public void deleteByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException
  {
    deleteByCourseId(courseId, null);
  }

  /**
   * @see blackboard.persist.navigation.CourseNavigationApplicationDbPersister#deleteByCourseId(blackboard.persist.Id, java.sql.Connection)
   */
  public void deleteByCourseId(Id courseId, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // Deletes every course_application row for the course through the map's "CourseId" property.
    DeleteProcedureQuery query = new DeleteProcedureQuery(CourseNavigationApplicationDbMap.MAP);
    query.addParameter("CourseId", courseId);
    super.runQuery(query, con);
    
    try
    {
      // This flush receives the Id object itself, while the other cache calls in these classes
      // pass external strings.
      NavigationCache.getInstance().flushCourseNavAppsByCourseId(courseId);
    }
    catch ( Exception ex )
    {
      throw new PersistenceException("Problem flushing course nav apps from cache by course id.", ex);
    }    
  }

  // does nothing
  public void updateByCourseIdAndApplication(Id courseId, String application, boolean enabled) throws PersistenceException
  {
  }
}
