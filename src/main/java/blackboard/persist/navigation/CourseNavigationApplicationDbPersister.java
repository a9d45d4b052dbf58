/*
 * Defines write access to course navigation application records: persisting one, deleting by
 * record id or by whole course, and setting the enabled flag of a named application in a course.
 * Each persist and delete method has an overload that takes a caller-supplied Connection. The
 * Default factory, built from this interface and TYPE, supplies the implementation.
 */
package blackboard.persist.navigation;

import blackboard.data.ValidationException;
import blackboard.data.navigation.CourseNavigationApplication;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import java.sql.Connection;

public interface CourseNavigationApplicationDbPersister extends Persister
{
  public static final String TYPE = "CourseNavigationApplicationDbPersister";

  public static final DbPersisterFactory<CourseNavigationApplicationDbPersister> Default =
      DbPersisterFactory.newInstance(CourseNavigationApplicationDbPersister.class, TYPE);

  void persist(CourseNavigationApplication cna) throws ValidationException, PersistenceException;

  void persist(CourseNavigationApplication cna, Connection conn) throws ValidationException, PersistenceException;

  void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

  void deleteById(Id id, Connection conn) throws KeyNotFoundException, PersistenceException;

  void deleteByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException;

  void deleteByCourseId(Id courseId, Connection conn) throws KeyNotFoundException, PersistenceException;

  /**
   * Has no Connection overload and declares no KeyNotFoundException. The application is named by
   * its String key within the course, and isEnabled carries the new value.
   */
  void updateByCourseIdAndApplication(Id courseId, String application, boolean isEnabled) throws PersistenceException;
}
