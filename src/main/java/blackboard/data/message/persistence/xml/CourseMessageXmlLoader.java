/*
 * Declares the loader contract that rebuilds CxCourseMessage objects from XML, from a single
 * element, a container element or an input stream, with a shared implementation reached through a
 * holder.
 */
package blackboard.data.message.persistence.xml;

import blackboard.base.BbList;
import blackboard.data.message.domain.CxCourseMessage;
import blackboard.data.message.persistence.xml.impl.CourseMessageXmlLoaderImpl;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.persist.XmlAccessFactory;

import java.io.InputStream;
import java.util.List;

import org.w3c.dom.Element;

public interface CourseMessageXmlLoader extends Loader
{
  XmlAccessFactory.InstanceHolder<CourseMessageXmlLoader> Default = XmlAccessFactory.newLoaderInstance(CourseMessageXmlLoaderImpl.class);
  
  CxCourseMessage load(Element rootElement) throws PersistenceException;
    
  /**
   * Unlike loadList, this stream variant returns an untyped List and declares
   * IllegalArgumentException as well.
   */
  List<?> load(InputStream is) throws IllegalArgumentException, PersistenceException;
  
  BbList<CxCourseMessage> loadList(InputStream is) throws PersistenceException;
  
  BbList<CxCourseMessage> loadList(Element rootElement) throws PersistenceException;
}
