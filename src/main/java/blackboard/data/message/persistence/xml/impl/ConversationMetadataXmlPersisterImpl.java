/*
 * Serialises ConversationMetadata into DOM elements: persist builds one CONVERSATIONMETDATA
 * element carrying the id and the broadcast and reply flags as child value elements, and
 * persistList gathers one such element per item under a CONVERSATIONMETDATAS container.
 * persistList creates its container with doc.createElement and returns it unattached, so the
 * caller decides where to append it.
 */
package blackboard.data.message.persistence.xml.impl;

import blackboard.data.ValidationException;
import blackboard.data.message.domain.ConversationMetadata;
import blackboard.data.message.persistence.xml.ConversationMetadataXmlPersister;
import blackboard.data.message.persistence.xml.ConversationMetdataXmlDef;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.BaseXmlPersister;
import blackboard.xml.XmlUtil;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ConversationMetadataXmlPersisterImpl extends BaseXmlPersister implements ConversationMetadataXmlPersister, ConversationMetdataXmlDef
{
    @Override
    public Element persist(ConversationMetadata obj, Document doc) throws ValidationException, PersistenceException
    {
      Element rootElement = XmlUtil.buildElement(doc, STR_XML_CONVERSATIONMETDATA, null);

      persistId(obj, rootElement);
 
      // Flags are written as the strings true or false via Boolean.toString, which the loader
      // reads back with XmlUtil.parseBoolean.
      XmlUtil.buildChildValueElement(doc, rootElement, STR_XML_ISBROADCAST,
          Boolean.toString(obj.isBroadcast()));
      XmlUtil.buildChildValueElement(doc, rootElement, STR_XML_ISREPLY,
            Boolean.toString(obj.isReply()));
      
      return rootElement;
    }
    
    
    
    @Override
    public Element persistList(List<ConversationMetadata> list, Document doc) throws ValidationException,
        PersistenceException
    {
      Element rootElement = doc.createElement(STR_XML_CONVERSATIONMETDATAS);
      // List order is kept in the output; an empty list yields an empty container, and a null list
      // throws NullPointerException.
      for(ConversationMetadata conversationMetdata : list)
      {
        rootElement.appendChild(persist(conversationMetdata, doc));
      }      
      return rootElement;
    }

    
}
