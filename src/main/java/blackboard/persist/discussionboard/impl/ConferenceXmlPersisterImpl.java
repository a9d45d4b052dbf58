/*
 * Writes conferences as XML in the layout that ConferenceXmlLoaderImpl reads. Each conference
 * becomes a CONFERENCE element holding TITLE, DESCRIPTION with TEXT and TYPE, AREA, ICON, GROUPID,
 * FLAGS with ISAVAILABLE, and the dates. A list becomes a CONFERENCES element with one such child
 * per conference.
 */
package blackboard.persist.discussionboard.impl;

import blackboard.data.discussionboard.Conference;
import blackboard.persist.PersistenceException;
import blackboard.persist.discussionboard.ConferenceXmlPersister;
import blackboard.persist.impl.BaseXmlPersister;
import blackboard.persist.impl.mapping.FormattedTextMapping;
import blackboard.xml.XmlUtil;

import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ConferenceXmlPersisterImpl extends BaseXmlPersister
    implements ConferenceXmlPersister, ConferenceXmlDef
{
  /* (non-Javadoc)
   * @see blackboard.persist.discussionboard.ConferenceXmlPersister#persist(blackboard.data.discussionboard.Conference, org.w3c.dom.Document)
   */
  @Override
  public Element persist(Conference obj, Document doc) throws PersistenceException
  {
    Element rootElement = XmlUtil.buildElement( doc, "CONFERENCE", null );
    
    persistId(obj, rootElement);
        
    XmlUtil.buildChildValueElement(doc, rootElement, "TITLE", obj.getTitle());
    Element descElement = XmlUtil.buildChildElement(doc, rootElement, "DESCRIPTION", null);

    // The description is always written, so a conference read back from this XML always gets a
    // description.
    XmlUtil.buildChildElement(doc, descElement, "TEXT", obj.getDescription().getText());
    XmlUtil.buildChildValueElement(doc, descElement, "TYPE", 
      FormattedTextMapping.typeToString(obj.getDescription().getType()));

    XmlUtil.buildChildValueElement(doc, rootElement, "AREA", obj.getArea());
    // A missing icon is written as an empty ICON value, so the element is present either way.
    if(obj.getIcon()!=null)
      XmlUtil.buildChildValueElement(doc, rootElement, "ICON", obj.getIcon().getPath());
    else
      XmlUtil.buildChildValueElement(doc, rootElement, "ICON", "");
    
    Element groupElement = XmlUtil.buildChildElement( doc, rootElement, "GROUPID", null );
    // The result of persistMappedId is stored back on obj, so writing XML can change the
    // conference's group id.
    obj.setGroupId(persistMappedId(obj.getGroupId(), groupElement, "value"));
    
    Element flagsElement = XmlUtil.buildChildElement(doc, rootElement, "FLAGS", null);
    // String.valueOf writes true or false, which the loader parses back into the availability
    // flag.
    XmlUtil.buildChildValueElement(doc, flagsElement, "ISAVAILABLE", String.valueOf(obj.getIsAvailable()));
    
    persistDates(obj, doc, rootElement);

    return rootElement;
  }
  
  /* (non-Javadoc)
   * @see blackboard.persist.discussionboard.ConferenceXmlPersister#persistList(java.util.List, org.w3c.dom.Document)
   */
  @Override
  public Element persistList(List<Conference> list, Document doc) throws PersistenceException
  {
    // createElement does not attach the element to doc; the caller places the returned root, whose
    // children follow the list order.
    Element rootElement = doc.createElement( "CONFERENCES" );
    for(Iterator<Conference> i=list.iterator(); i.hasNext();)
      rootElement.appendChild(persist(i.next(), doc));
    return rootElement;
  }
}
