/*
 * Writes UserMsgState objects as XML. persist builds one USERMSGSTATE element holding the id, user
 * id, message id, read count, rating, and importance and subscription indicators. persistList adds
 * one such element per state under a USERMSGSTATES root in the caller's document.
 * persistStreamWriteList builds each element on its own and streams it to an XMLStreamWriter.
 */
package blackboard.persist.discussionboard.impl;

import blackboard.data.discussionboard.UserMsgState;
import blackboard.persist.PersistenceException;
import blackboard.persist.discussionboard.UserMsgStateXmlPersister;
import blackboard.persist.impl.BaseXmlPersister;
import blackboard.xml.XmlStreamWriteUtil;
import blackboard.xml.XmlUtil;

import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The Class UserMsgStateXmlPersisterImpl.
 */
public class UserMsgStateXmlPersisterImpl extends BaseXmlPersister implements UserMsgStateXmlDef,
    UserMsgStateXmlPersister
{
  /**
   * Inherited.
   * 
   * @see blackboard.persist.discussionboard.UserMsgStateXmlPersister#persist(blackboard.data.discussionboard.UserMsgState,
   *      org.w3c.dom.Document)
   */
  @Override
  public Element persist(UserMsgState obj, Document doc) throws PersistenceException
  {
    Element rootElement = doc.createElement("USERMSGSTATE");
    // The object's own id is written onto the root element by the inherited helper.
    persistId(obj, rootElement);

    Element userIdElement = XmlUtil.buildChildElement(doc, rootElement, "USERID", null);
    // The user and message ids are written by the inherited mapped-id helper under the name value,
    // inside their own child elements.
    persistMappedId(obj.getUserId(), userIdElement, "value");

    Element msgMainIdElement = XmlUtil.buildChildElement(doc, rootElement, "MSGMAINID", null);
    persistMappedId(obj.getMsgMainId(), msgMainIdElement, "value");

    // Read count and rating are written as their decimal string forms.
    XmlUtil.buildChildElement(doc, rootElement, "MSGREADCOUNT", String.valueOf(obj.getMsgReadCount()));

    XmlUtil.buildChildElement(doc, rootElement, "RATING", String.valueOf(obj.getRating()));

    // The importance and subscription indicators are copied as stored strings, without conversion.
    XmlUtil.buildChildElement(doc, rootElement, "ISIMPORTANT", obj.getImportantInd());

    XmlUtil.buildChildElement(doc, rootElement, "ISSUBSCRIBED", obj.getSubscribedInd());

    return rootElement;
  }

  /**
   * Inherited.
   * 
   * @see blackboard.persist.discussionboard.UserMsgStateXmlPersister#persistList(java.util.List, org.w3c.dom.Document)
   */
  @Override
  public Element persistList(List<UserMsgState> list, Document doc) throws PersistenceException
  {
    Element rootElement = doc.createElement("USERMSGSTATES");
    int iMax = list.size();
    for (int i = 0; i < iMax; i++)
    {
      // Each child is built on the same document as the root, so it can be appended directly.
      rootElement.appendChild(persist(list.get(i), doc));
    }
    return rootElement;
  }

  /**
   * Inherited.
   * 
   * @see blackboard.persist.discussionboard.UserMsgStateXmlPersister#persistStreamWriteList(java.util.List,
   *      javax.xml.stream.XMLStreamWriter)
   */
  @Override
  public void persistStreamWriteList(List<UserMsgState> list, XMLStreamWriter writer) throws PersistenceException,
      XMLStreamException
  {
    Element element = null;
    writer.writeStartElement("USERMSGSTATES");
    int iMax = list.size();
    for (int i = 0; i < iMax; i++)
    {
      // Each element is built in a new document and streamed right away, so the output is written
      // one state at a time rather than as one whole tree.
      element = persist(list.get(i), XmlUtil.buildDocument());
      XmlStreamWriteUtil.visitNode(element, writer);
    }
    writer.writeEndElement();
  }
}
