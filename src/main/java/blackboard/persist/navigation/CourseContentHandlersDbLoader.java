/*
 * Defines read access to per-course content handler records: loading one by id, by handle within a
 * course, or all of a course's handlers. Callers get an implementation through the Default
 * factory, which is built from this interface and the TYPE key.
 */
package blackboard.persist.navigation;

import blackboard.data.navigation.CourseContentHandler;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

import java.sql.Connection;
import java.util.List;

public interface CourseContentHandlersDbLoader extends Loader
{
  public static final String TYPE = "CourseContentHandlersDbLoader";

  /**
   * Built once during the interface's static initialization, from the interface class and the TYPE
   * string above.
   */
  public static final DbLoaderFactory<CourseContentHandlersDbLoader> Default = DbLoaderFactory
      .newInstance(CourseContentHandlersDbLoader.class, TYPE);

  CourseContentHandler loadById(Id id) throws KeyNotFoundException, PersistenceException;

  CourseContentHandler loadById(Id id, Connection conn) throws KeyNotFoundException, PersistenceException;

  /**
   * Declares KeyNotFoundException for a handle that is absent from the course, whereas
   * loadByCourseId declares only PersistenceException.
   */
  CourseContentHandler loadByHandleAndCourseId(String handle, Id courseId) throws KeyNotFoundException,
      PersistenceException;

  List<CourseContentHandler> loadByCourseId(Id courseId) throws PersistenceException;
}
