/*
 * Reads conferences from XML: a CONFERENCE element becomes one Conference, and a CONFERENCES
 * element becomes a list built by reading each CONFERENCE child the same way. The single-element
 * reader fills the id, title, optional description, area, icon, group id, availability flag and
 * dates, in that order. The InputStream overloads parse a document and pass its root element to
 * the Element forms.
 */
package blackboard.persist.discussionboard.impl;

import blackboard.base.BbList;
import blackboard.base.FormattedText;
import blackboard.data.BbFile;
import blackboard.data.course.Group;
import blackboard.data.discussionboard.Conference;
import blackboard.persist.PersistenceException;
import blackboard.persist.discussionboard.ConferenceXmlLoader;
import blackboard.persist.impl.BaseXmlLoader;
import blackboard.persist.impl.mapping.FormattedTextMapping;
import blackboard.xml.XmlUtil;

import java.io.InputStream;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ConferenceXmlLoaderImpl extends BaseXmlLoader
    implements ConferenceXmlLoader, ConferenceXmlDef
{
  /* (non-Javadoc)
   * @see blackboard.persist.discussionboard.ConferenceXmlLoader#load(org.w3c.dom.Element)
   */
  @Override
  public Conference load(Element rootElement) throws IllegalArgumentException, PersistenceException
  {
    // A wrong root name throws IllegalArgumentException with no message.
    if(!rootElement.getNodeName().equals("CONFERENCE"))
      throw new IllegalArgumentException();
    
    Conference obj = new Conference();
    obj.setId(loadId(obj.getDataType(), rootElement));
    obj.setTitle(XmlUtil.getValueElementValue( rootElement, "TITLE" ));
    // DESCRIPTION is optional; when it is absent, the conference keeps the description a new
    // Conference starts with.
    Element descElement = XmlUtil.getFirstNamedElement(rootElement, "DESCRIPTION", false);
    if(descElement != null)
    {
      obj.setDescription( new FormattedText( 
                            XmlUtil.getElementValue( descElement, "TEXT" ),
                            FormattedTextMapping.stringToType(
                              XmlUtil.getValueElementValue(descElement, "TYPE")
                              )
                            ));
    }
    obj.setArea( XmlUtil.getValueElementValue( rootElement, "AREA" ));
    // The ICON value is wrapped in a BbFile whatever it holds, so the icon is set even when the
    // element is missing.
    obj.setIcon( new BbFile(XmlUtil.getValueElementValue( rootElement, "ICON" )));
    
    String strGroupId = XmlUtil.getValueElementValue(rootElement, "GROUPID");
    // The group id text is parsed as a Group id within the persistence manager's container.
    obj.setGroupId(XmlUtil.parseId(_pm.getContainer(), Group.DATA_TYPE, strGroupId));
    
    Element flagsElement = XmlUtil.getFirstNamedElement(rootElement, "FLAGS", false);
    if(flagsElement != null)
    {
      // The conference's current availability is passed as the default for parseBoolean.
      obj.setIsAvailable(XmlUtil.parseBoolean(XmlUtil.getValueElementValue( flagsElement, "ISAVAILABLE"), obj.getIsAvailable()));
    }
    
    loadDates(obj, rootElement);
    
    return obj;
  }
  
  /* (non-Javadoc)
   * @see blackboard.persist.discussionboard.ConferenceXmlLoader#load(java.io.InputStream)
   */
  @Override
  public Conference load(InputStream is) throws IllegalArgumentException, PersistenceException
  {
    try {
      // Any failure, including the IllegalArgumentException for a wrong root, leaves this method
      // as a PersistenceException.
      return load(XmlUtil.createDocFromInputStream(is).getDocumentElement());
    } catch (Exception e) {
      throw new PersistenceException("Unable to parse provided InputStream.", e);
    }
  }
  
  /* (non-Javadoc)
   * @see blackboard.persist.discussionboard.ConferenceXmlLoader#loadList(org.w3c.dom.Element)
   */
  @Override
  public BbList<Conference> loadList(Element rootElement) throws IllegalArgumentException, PersistenceException
  {
    if(!rootElement.getNodeName().equals("CONFERENCES"))
      throw new IllegalArgumentException();
    
    BbList<Conference> list = new BbList<Conference>();
    NodeList childList = rootElement.getChildNodes();
    // Only element children named CONFERENCE are read; text nodes and other elements are skipped,
    // and the list keeps document order.
    for(int nLoop=0; nLoop<childList.getLength(); nLoop++)
    {
      Node childNode = childList.item(nLoop);
      if(childNode instanceof Element && childNode.getNodeName().equals("CONFERENCE"))
        list.add(load((Element)childNode));
    }
    return list;
  }
  
  /* (non-Javadoc)
   * @see blackboard.persist.discussionboard.ConferenceXmlLoader#loadList(java.io.InputStream)
   */
  @Override
  public BbList<Conference> loadList(InputStream is) throws IllegalArgumentException, PersistenceException
  {
    try {
      return loadList(XmlUtil.createDocFromInputStream(is).getDocumentElement());
    } catch (Exception e) {
      throw new PersistenceException("Unable to parse provided InputStream.", e);
    }
  }
}
