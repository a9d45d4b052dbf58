/*
 * Writes a list of courses as one CHILDCOURSES element, the same root name the matching loader
 * checks for. The given CourseXmlPersister turns each course into an element, with null as its
 * third argument, and the elements are appended in list order.
 */
package blackboard.persist.course.impl;

import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.ChildCoursesXmlPersister;
import blackboard.persist.course.CourseXmlPersister;
import blackboard.persist.impl.BaseXmlPersister;

import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Implementation class of ChildCoursesXmlPersister
 * 
 * @see blackboard.persist.course.ChildCoursesXmlPersister
 */
public class ChildCoursesXmlPersisterImpl extends BaseXmlPersister implements ChildCoursesXmlPersister
{

  /**
   * @see blackboard.persist.course.ChildCoursesXmlPersister#persist(java.util.List, org.w3c.dom.Document, blackboard.persist.course.CourseXmlPersister)
   */
  @Override
  public Element persist(List<Course> obj, Document doc, CourseXmlPersister coursePersister) throws ValidationException, PersistenceException
  {
    // Generate document root
    Element rootElement = doc.createElement(ChildCoursesXmlDef.STR_XML_CHILDCOURSES);

    // Persist each course
    Iterator<Course> i = obj.iterator();
    // An empty list yields an empty CHILDCOURSES element.
    while (i.hasNext()) {
      rootElement.appendChild(coursePersister.persist(i.next(), doc, null));
    }
    
    // The element is created in doc but not attached to it, so the caller must append it.
    return rootElement;
  }
  
}
