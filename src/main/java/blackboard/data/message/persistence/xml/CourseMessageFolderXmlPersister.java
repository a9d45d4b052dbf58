/*
 * Declares the persister contract that writes CourseMessageFolder objects into elements of a
 * caller-supplied Document; persistList yields one container element holding a child per folder.
 */
package blackboard.data.message.persistence.xml;

import blackboard.data.ValidationException;
import blackboard.data.message.domain.CourseMessageFolder;
import blackboard.data.message.persistence.xml.impl.CourseMessageFolderXmlPersisterImpl;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.persist.XmlAccessFactory;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public interface CourseMessageFolderXmlPersister extends Persister
{
  /**
   * Holder built by XmlAccessFactory around CourseMessageFolderXmlPersisterImpl, giving callers a
   * shared way to reach the implementation.
   */
  XmlAccessFactory.InstanceHolder<CourseMessageFolderXmlPersister> Default = XmlAccessFactory.newPersisterInstance(CourseMessageFolderXmlPersisterImpl.class);


  Element persistList(List<CourseMessageFolder> list, Document doc) throws ValidationException, PersistenceException;

  Element persist(CourseMessageFolder obj, Document doc) throws ValidationException, PersistenceException;

}
