/*
 * Declares the persister contract that writes ConversationMetadata objects, singly or as a list,
 * into elements of a caller-supplied DOM Document, with a shared implementation exposed through a
 * holder.
 */
package blackboard.data.message.persistence.xml;

import blackboard.data.ValidationException;
import blackboard.data.message.domain.ConversationMetadata;
import blackboard.data.message.persistence.xml.impl.ConversationMetadataXmlPersisterImpl;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.persist.XmlAccessFactory;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public interface ConversationMetadataXmlPersister extends Persister
{
  XmlAccessFactory.InstanceHolder<ConversationMetadataXmlPersister> Default = XmlAccessFactory.newPersisterInstance(ConversationMetadataXmlPersisterImpl.class);
  
  Element persist(ConversationMetadata obj, Document doc) throws ValidationException, PersistenceException;
  
  /**
   * Returns one container element holding a child element per list item, in list order.
   */
  Element persistList(List<ConversationMetadata> list, Document doc) throws ValidationException, PersistenceException;

}
