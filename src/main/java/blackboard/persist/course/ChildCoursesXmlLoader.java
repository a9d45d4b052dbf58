/*
 * Declares reading the child courses of a course archive into a list of Course objects, from a DOM
 * element or a raw input stream. The per-course loader is supplied by the caller through a setter
 * rather than looked up here.
 */
package blackboard.persist.course;

import blackboard.data.course.Course;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

import java.io.InputStream;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Contract of {@link blackboard.persist.course.impl.ChildCoursesXmlLoaderImpl}.
 */
public interface ChildCoursesXmlLoader extends Loader
{
  public static final String TYPE = "ChildCoursesXmlLoader";

  public List<Course> load(Element rootElement) throws IllegalArgumentException, PersistenceException;

  public List<Course> load(InputStream is) throws IllegalArgumentException, PersistenceException;

  /**
   * Receives the CourseXmlLoader from outside, mirroring the persister side, where persist takes a
   * CourseXmlPersister as an argument.
   */
  public void setCourseLoader(CourseXmlLoader courseLoader);
}
