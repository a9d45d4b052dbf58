/*
 * Writes the course's fields as child value elements of a new COURSE element, using the names from
 * CourseXmlDef. The COURSE element is created through doc but not appended to it; it is returned
 * to the caller.
 */
package blackboard.persist.course.impl;

import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseXmlPersister;
import blackboard.persist.impl.BaseXmlPersister;
import blackboard.xml.XmlUtil;

import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes a course as a COURSE element, in the layout CourseXmlLoaderImpl reads.
 */
public class CourseXmlPersisterImpl extends BaseXmlPersister implements CourseXmlPersister, CourseXmlDef
{
  @Override
  public Element persist(Course course, Document doc, Set<String> options) throws ValidationException, PersistenceException
  {
    Element rootElement = doc.createElement(STR_XML_COURSE);
    // The id is written by the base persister, in the form that the loader's loadId reads back.
    persistId(course, rootElement);
    XmlUtil.buildChildValueElement(doc, rootElement, STR_XML_COURSEID, course.getCourseId());
    XmlUtil.buildChildValueElement(doc, rootElement, STR_XML_TITLE, course.getTitle());
    XmlUtil.buildChildValueElement(doc, rootElement, STR_XML_DESCRIPTION, course.getDescription());
    XmlUtil.buildChildValueElement(doc, rootElement, STR_XML_BATCHUID, course.getBatchUid());
    // The level is written as its field name, which the loader turns back into the enum with
    // BbEnum.fromFieldName. The call needs a non-null service level.
    XmlUtil.buildChildValueElement(doc, rootElement, STR_XML_SERVICELEVEL, course.getServiceLevelType().toFieldName());
    Element flagsElement = XmlUtil.buildChildElement(doc, rootElement, STR_XML_FLAGS, null);
    // Availability is written as "true" or "false" inside FLAGS, and the loader parses it with
    // XmlUtil.parseBoolean.
    XmlUtil.buildChildValueElement(doc, flagsElement, STR_XML_ISAVAILABLE, String.valueOf(course.getIsAvailable()));
    return rootElement;
  }
}
