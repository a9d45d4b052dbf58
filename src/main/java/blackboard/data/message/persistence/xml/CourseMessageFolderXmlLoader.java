/*
 * Declares the loader contract that rebuilds CourseMessageFolder objects from XML, from a single
 * folder element, a container element, or an input stream to be parsed.
 */
package blackboard.data.message.persistence.xml;

import blackboard.base.BbList;
import blackboard.data.message.domain.CourseMessageFolder;
import blackboard.data.message.persistence.xml.impl.CourseMessageFolderXmlLoaderImpl;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.persist.XmlAccessFactory;

import java.io.InputStream;
import java.util.List;

import org.w3c.dom.Element;

public interface CourseMessageFolderXmlLoader extends Loader
{
  XmlAccessFactory.InstanceHolder<CourseMessageFolderXmlLoader> Default = XmlAccessFactory.newLoaderInstance(CourseMessageFolderXmlLoaderImpl.class);
  
  CourseMessageFolder load(Element rootElement) throws PersistenceException;
    
  BbList<CourseMessageFolder> loadList(Element rootElement) throws PersistenceException;
  
  /**
   * The stream variant is typed as a plain List, though the implementation returns a BbList.
   */
  List<CourseMessageFolder> loadList(InputStream inputstream) throws PersistenceException;

}
