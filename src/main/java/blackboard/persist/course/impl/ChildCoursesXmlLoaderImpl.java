/*
 * Reads a CHILDCOURSES XML element back into a list of Course objects. The InputStream overload
 * parses the stream and hands the document root to the Element overload. That overload passes each
 * COURSE child to the CourseXmlLoader held in a field. The field starts null, so setCourseLoader
 * must be called before any load.
 */
package blackboard.persist.course.impl;

import blackboard.data.course.Course;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.ChildCoursesXmlLoader;
import blackboard.persist.course.CourseXmlLoader;
import blackboard.persist.impl.BaseXmlLoader;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.xml.XmlUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implementation class of ChildCoursesXmlLoader
 * 
 * @see blackboard.persist.course.ChildCoursesXmlLoader
 */
public class ChildCoursesXmlLoaderImpl extends BaseXmlLoader implements ChildCoursesXmlLoader
{

  private CourseXmlLoader _courseLoader;

  /**
   * @see blackboard.persist.course.ChildCoursesXmlLoader#load(org.w3c.dom.Element)
   */
  @Override
  public List<Course> load(Element rootElement) throws IllegalArgumentException, PersistenceException
  {
    if (!rootElement.getNodeName().equals(ChildCoursesXmlDef.STR_XML_CHILDCOURSES))
    {
      throw new IllegalArgumentException();
    }
    
    List<Course> list = new ArrayList<Course>();

    NodeList childList = rootElement.getChildNodes();

    for (int nLoop = 0; nLoop < childList.getLength(); nLoop++)
    {
      Node childNode = childList.item(nLoop);
      // Text, comment and other non-element nodes are skipped, and so are elements with other
      // names. Courses keep document order, and a root with no COURSE child gives an empty list.
      if (childNode instanceof Element && childNode.getNodeName().equals("COURSE"))
      {
        list.add(_courseLoader.load((Element)childNode));
      }
    }
    
    return list;
  }

  /**
   * @see blackboard.persist.course.ChildCoursesXmlLoader#load(java.io.InputStream)
   */
  @Override
  public List<Course> load(InputStream is) throws IllegalArgumentException, PersistenceException
  {
    // Any failure is caught here and rethrown as a PersistenceException with the common parse
    // message. This includes the IllegalArgumentException for a wrong root name and errors from
    // the course loader.
    try 
    {
      // Parse the file.
      return load(XmlUtil.createDocFromInputStream(is).getDocumentElement());
    }
    catch (Exception e)
    {
      BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("common");
      throw new PersistenceException(bundle.getString("common.error.parse.input.stream"),e);
    }   
  }

  /**
   * @see blackboard.persist.course.ChildCoursesXmlLoader#setCourseLoader(blackboard.persist.course.CourseXmlLoader)
   */
  @Override
  public void setCourseLoader(CourseXmlLoader courseLoader)
  {
    _courseLoader = courseLoader;
  }
  
}
