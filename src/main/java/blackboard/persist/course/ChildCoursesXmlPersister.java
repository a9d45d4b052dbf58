/*
 * Declares writing a list of child courses as one DOM element of the given Document, using a
 * caller-supplied CourseXmlPersister for the individual courses.
 */
package blackboard.persist.course;

import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Contract of {@link blackboard.persist.course.impl.ChildCoursesXmlPersisterImpl}.
 */
public interface ChildCoursesXmlPersister extends Persister
{
  public static final String TYPE = "ChildCoursesXmlPersister";

  /**
   * Declares ValidationException besides PersistenceException, so a course that fails validation
   * can abort the write.
   */
  public Element persist(List<Course> obj, Document doc, CourseXmlPersister coursePersister) throws ValidationException, PersistenceException;
}
