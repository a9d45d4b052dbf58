/*
 * Defines write access to course navigation item records: persisting one item, deleting by item id
 * or by course, and updating the items for one application in a course. Each persist and delete
 * method has a form that takes a caller-supplied Connection. An implementation comes from the
 * Default factory, keyed by TYPE.
 */
package blackboard.persist.navigation;

import blackboard.data.ValidationException;
import blackboard.data.navigation.CourseNavigationItem;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import java.sql.Connection;

public interface CourseNavigationItemDbPersister extends Persister
{
  public static final String TYPE = "CourseNavigationItemDbPersister";

  public static final DbPersisterFactory<CourseNavigationItemDbPersister> Default =
      DbPersisterFactory.newInstance(CourseNavigationItemDbPersister.class, TYPE);

  void persist(CourseNavigationItem item) throws ValidationException, PersistenceException;

  void persist(CourseNavigationItem item, Connection conn) throws ValidationException, PersistenceException;

  void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

  void deleteById(Id id, Connection conn) throws KeyNotFoundException, PersistenceException;

  void deleteByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException;

  void deleteByCourseId(Id courseId, Connection conn) throws KeyNotFoundException, PersistenceException;
  
  /**
   * The flag here is named isNew, whereas the matching method on
   * CourseNavigationApplicationDbPersister takes isEnabled, so the two calls carry different
   * meanings.
   */
  void updateByCourseIdAndApplication(Id courseId, String application, boolean isNew) throws PersistenceException;
}
