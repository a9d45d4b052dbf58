/*
 * Writes user forum settings to XML, using the element names the loader in this package reads, as
 * DOM elements or streamed through a StAX writer. persist builds one USERFORUMSETTING element, and
 * persistList wraps many of them in a USERFORUMSETTINGS root. The stream form writes that same
 * root straight to the writer and converts each item's element as it goes.
 */
package blackboard.persist.discussionboard.impl;

import blackboard.data.discussionboard.UserForumSettings;
import blackboard.persist.PersistenceException;
import blackboard.persist.discussionboard.UserForumSettingsXmlPersister;
import blackboard.persist.impl.BaseXmlPersister;
import blackboard.xml.XmlStreamWriteUtil;
import blackboard.xml.XmlUtil;

import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class UserForumSettingsXmlPersisterImpl extends BaseXmlPersister implements UserForumSettingsXmlPersister, UserForumSettingsXmlDef
{
  /* (non-Javadoc)
   * @see blackboard.persist.discussionboard.UserForumSettingsXmlPersister#persist(blackboard.data.discussionboard.UserForumSettings, org.w3c.dom.Document)
   */
  public Element persist(UserForumSettings obj, Document doc)
    throws PersistenceException
  {
    Element rootElement = doc.createElement("USERFORUMSETTING");

    persistId(obj, rootElement);
    
    // The user and forum ids are not element text; they are written into these child elements by
    // persistMappedId under the name "value".
    Element userIdElement = XmlUtil.buildChildElement(doc, rootElement, "USERID", null);

    persistMappedId(obj.getUserId(), userIdElement, "value");
    
    Element forumIdElement =  XmlUtil.buildChildElement(doc, rootElement, "FORUMID", null);

    persistMappedId(obj.getForumId(), forumIdElement, "value");

    // LASTMSGID is always emitted, with no value passed, and no admin flag is written at all.
    XmlUtil.buildChildElement(doc, rootElement, "LASTMSGID", null);
    
    XmlUtil.buildChildElement(doc, rootElement, "SEARCHSORT", obj.getSearchSort());
    
    XmlUtil.buildChildElement(doc, rootElement, "MSGSORT", obj.getMessageSort());

    XmlUtil.buildChildElement(doc, rootElement, "ALIAS", obj.getAlias());

    // FORUMROLE is left out entirely when no role is set, rather than written empty.
    if(null != obj.getForumRole()){
    	XmlUtil.buildChildElement(doc, rootElement, "FORUMROLE", obj.getForumRole().getName());
    }
    
    return rootElement;
  }

  /* (non-Javadoc)
   * @see blackboard.persist.discussionboard.UserForumSettingsXmlPersister#persistList(java.util.List, org.w3c.dom.Document)
   */
  public Element persistList(List<UserForumSettings> list, Document doc)
    throws PersistenceException
  {
    Element rootElement = doc.createElement("USERFORUMSETTINGS");

    int iMax = list.size();

    for (int i = 0; i < iMax; i++)
    {
      // Items are appended in list order, so the output order matches the input list.
      rootElement.appendChild(persist(list.get(i), doc));
    }

    return rootElement;
  }

  /* (non-Javadoc)
   * @see blackboard.persist.discussionboard.UserForumSettingsXmlPersister#persistStreamWriteList(java.util.List, javax.xml.stream.XMLStreamWriter)
   */
  public void persistStreamWriteList(List<UserForumSettings> list, XMLStreamWriter writer)
    throws PersistenceException, XMLStreamException
  {
    Element element = null;

    writer.writeStartElement("USERFORUMSETTINGS");

    int iMax = list.size();

    for (int i = 0; i < iMax; i++)
    {
      // Each item gets a fresh throwaway document, so only one item's DOM is held at a time while
      // the output goes straight to the writer.
      element = persist(list.get(i), XmlUtil.buildDocument());
      XmlStreamWriteUtil.visitNode(element, writer);
    }

    writer.writeEndElement();
  }
}
