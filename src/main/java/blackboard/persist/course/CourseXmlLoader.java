package blackboard.persist.course;

import blackboard.data.course.Course;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

import org.w3c.dom.Element;

/**
 * Reads a course from its element in a course archive.
 */
public interface CourseXmlLoader extends Loader
{
  public static final String TYPE = "CourseXmlLoader";

  /**
   * The implementation throws IllegalArgumentException for any element not named COURSE.
   */
  public Course load(Element element) throws PersistenceException;
}
