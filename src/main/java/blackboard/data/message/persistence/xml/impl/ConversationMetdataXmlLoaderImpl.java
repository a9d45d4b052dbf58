/*
 * Rebuilds ConversationMetadata objects from XML. loadList(InputStream) parses the stream into a
 * DOM and hands its document element to loadList(Element), which checks that it is the
 * CONVERSATIONMETDATAS container and calls load(Element) on each CONVERSATIONMETDATA child. load
 * reads the id and the broadcast and reply flags from the same element layout the matching
 * persister writes.
 */
package blackboard.data.message.persistence.xml.impl;

import blackboard.base.BbList;
import blackboard.data.message.domain.ConversationMetadata;
import blackboard.data.message.persistence.xml.ConversationMetadataXmlLoader;
import blackboard.data.message.persistence.xml.ConversationMetdataXmlDef;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.BaseXmlLoader;
import blackboard.util.StringUtil;
import blackboard.xml.XmlUtil;

import java.io.InputStream;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ConversationMetdataXmlLoaderImpl extends BaseXmlLoader implements ConversationMetadataXmlLoader, ConversationMetdataXmlDef
{
    @Override
    public ConversationMetadata load(Element rootElement) throws PersistenceException
    {
      // Rejects any other element name with an IllegalArgumentException naming both the expected
      // and the actual name; a null rootElement throws NullPointerException before that.
      if (!StringUtil.isEqual(STR_XML_CONVERSATIONMETDATA, rootElement.getNodeName()))
        throw new IllegalArgumentException("Expected root element: " + STR_XML_CONVERSATIONMETDATA
            + " but got " + rootElement.getNodeName());

      ConversationMetadata obj = new ConversationMetadata();
      
      obj.setId(loadId(obj.getDataType(), rootElement));
      // The fresh object's own flag is passed as the parseBoolean fallback, so the constructor
      // default survives when the ISBROADCAST value gives nothing usable; ISREPLY below works the
      // same way.
      obj.setBroadcast(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(rootElement, STR_XML_ISBROADCAST),
          obj.isBroadcast()));
      obj.setReply(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(rootElement, STR_XML_ISREPLY),
            obj.isReply()));
      

      return obj;
    }
    
    @Override
    public List<?> load(InputStream is) throws IllegalArgumentException, PersistenceException
    {
      return null;
    }

    @Override
    public BbList<ConversationMetadata> loadList(InputStream is) throws IllegalArgumentException, PersistenceException
    {
      try
      {
        // Any failure, including the IllegalArgumentException for a wrongly named root element, is
        // caught and rethrown as PersistenceException with the cause attached.
        return loadList(XmlUtil.createDocFromInputStream(is).getDocumentElement());
      }
      catch (Exception e)
      {
        throw new PersistenceException("Unable to parse provided InputStream.", e);
      }
    }
    
    /* (non-Javadoc)
     * @see blackboard.data.message.persistence.xml.ConversationMetadataXmlLoader#loadList(org.w3c.dom.Element)
     */
    @Override
    public BbList<ConversationMetadata> loadList(Element rootElement) throws IllegalArgumentException, PersistenceException
    {

      if (!rootElement.getNodeName().equals(STR_XML_CONVERSATIONMETDATAS))
      {
          throw new IllegalArgumentException();
      }
      
      BbList<ConversationMetadata> list = new BbList<ConversationMetadata>();

      NodeList childList = rootElement.getChildNodes();
      // Text, comment and whitespace nodes between children, and elements with other names, are
      // skipped; matching children are loaded in document order. For example, a
      // CONVERSATIONMETDATAS element holding two CONVERSATIONMETDATA elements separated by
      // whitespace yields a list of two.
      for(int nLoop = 0; nLoop < childList.getLength(); nLoop++)
      {
        Node childNode = childList.item(nLoop);
        if ((childNode instanceof Element)
            && (childNode.getNodeName().equals(STR_XML_CONVERSATIONMETDATA)))
        {
          list.add(load((Element)childNode));
        }
      }

      return list;
    }
}
