package blackboard.persist.course;

import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Persist a course in XML format. This persister takes in a Course object, and persists to an XML document.
 * 
 */
public interface CourseXmlPersister extends Persister
{
  /**
   * The type associated with this <code>Persister</code>.
   */
  public static final String TYPE = "CourseXmlPersister";
  
  /**
   * Persist given <code>Course</code> object into the DOM <code>Document</code> object.
   * 
   * @param course The <code>Course</code> object to be exported.
   * @param doc The <code>Document</code> object where the XML Element belongs to.
   * @param options Option keys to the persister 
   * @return A DOM <code>Element</code> object representing persisted course.
   * @throws ValidationException if the data is invalid
   * @throws PersistenceException if an error occurs while persisting the data
   */
  public Element persist(Course course, Document doc, Set<String> options) throws ValidationException, PersistenceException;
}
