/*
 * Defines write access to per-course content handler records: saving one record, deleting by
 * record id or by course, and populating a Course. Most operations come in pairs, and one form of
 * each takes a caller-supplied Connection so the work can run on that connection. Implementations
 * are obtained through the Default factory, which is keyed by TYPE.
 */
package blackboard.persist.navigation;

import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.data.navigation.CourseContentHandler;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import java.sql.Connection;

public interface CourseContentHandlersDbPersister extends Persister
{
  public static final String TYPE = "CourseContentHandlersDbPersister";

  public static final DbPersisterFactory<CourseContentHandlersDbPersister> Default =
          DbPersisterFactory.newInstance(CourseContentHandlersDbPersister.class, TYPE);

  void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

  void deleteById(Id id, Connection conn) throws KeyNotFoundException, PersistenceException;

  /**
   * Only a Connection form exists, so a caller removing all of a course's handlers must supply the
   * connection.
   */
  void deleteByCourseId(Id courseId, Connection conn) throws KeyNotFoundException, PersistenceException;

  void persist(CourseContentHandler ch) throws ValidationException, PersistenceException;

  void persist(CourseContentHandler ch, Connection conn) throws ValidationException, PersistenceException;

  /**
   * Takes the Course object itself rather than an Id and declares no KeyNotFoundException.
   */
  void populateCourseContentHandlers(Course course) throws PersistenceException;
}
