/*
 * Declares the loader contract that rebuilds ConversationMetadata objects from XML, from a single
 * element, a list element or a stream to be parsed, and exposes a shared implementation through a
 * holder.
 */
package blackboard.data.message.persistence.xml;

import blackboard.base.BbList;
import blackboard.data.message.domain.ConversationMetadata;
import blackboard.data.message.persistence.xml.impl.ConversationMetdataXmlLoaderImpl;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.persist.XmlAccessFactory;

import java.io.InputStream;
import java.util.List;

import org.w3c.dom.Element;

public interface ConversationMetadataXmlLoader extends Loader
{
  /**
   * Holder built by XmlAccessFactory around ConversationMetdataXmlLoaderImpl; callers reach the
   * implementation through it rather than constructing one.
   */
  XmlAccessFactory.InstanceHolder<ConversationMetadataXmlLoader> Default = XmlAccessFactory.newLoaderInstance(ConversationMetdataXmlLoaderImpl.class);
  
  ConversationMetadata load(Element rootElement) throws PersistenceException;
    
  List<?> load(InputStream is) throws IllegalArgumentException, PersistenceException;
  
  BbList<ConversationMetadata> loadList(InputStream is) throws PersistenceException;
  
  BbList<ConversationMetadata> loadList(Element rootElement) throws PersistenceException;
}
