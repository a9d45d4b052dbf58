/*
 * Reads the value elements under COURSE into a new object. SERVICELEVEL is read first, because the
 * level decides which class to create and the object must exist before any of its fields are set.
 * The FLAGS element is optional.
 */
package blackboard.persist.course.impl;

import blackboard.base.BbEnum;
import blackboard.data.course.Course;
import blackboard.data.course.Organization;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseXmlLoader;
import blackboard.persist.impl.BaseXmlLoader;
import blackboard.xml.XmlUtil;

import org.w3c.dom.Element;

/**
 * Builds a Course (an Organization for the COMMUNITY service level) from a COURSE element, reading
 * the layout written by CourseXmlPersisterImpl.
 */
public class CourseXmlLoaderImpl extends BaseXmlLoader implements CourseXmlLoader, CourseXmlDef
{
  @Override
  public Course load(Element rootElement) throws PersistenceException
  {
    if (!rootElement.getNodeName().equals(STR_XML_COURSE))
    {
      // Any other root element is rejected with an unchecked exception, not with
      // PersistenceException.
      throw new IllegalArgumentException();
    }
    Course.ServiceLevel level = (Course.ServiceLevel) BbEnum.fromFieldName(
        XmlUtil.getValueElementValue(rootElement, STR_XML_SERVICELEVEL), Course.ServiceLevel.class);
    // A COMMUNITY level gives an Organization; every other level gives a plain Course.
    Course obj = Course.ServiceLevel.COMMUNITY == level ? new Organization() : new Course();
    // loadId needs the data type of the object, which is why obj is created before the id is read.
    obj.setId(loadId(obj.getDataType(), rootElement));
    obj.setCourseId(XmlUtil.getValueElementValue(rootElement, STR_XML_COURSEID));
    obj.setTitle(XmlUtil.getValueElementValue(rootElement, STR_XML_TITLE));
    obj.setDescription(XmlUtil.getValueElementValue(rootElement, STR_XML_DESCRIPTION));
    obj.setBatchUid(XmlUtil.getValueElementValue(rootElement, STR_XML_BATCHUID));
    // The level read above is also stored on the object, so the subclass and the stored level
    // agree.
    obj.setServiceLevelType(level);
    Element flagsElement = XmlUtil.getFirstNamedElement(rootElement, STR_XML_FLAGS, false);
    if (flagsElement != null)
    {
      // When FLAGS is absent, availability keeps whatever value the new object was created with.
      obj.setIsAvailable(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(flagsElement, STR_XML_ISAVAILABLE)));
    }
    return obj;
  }
}
