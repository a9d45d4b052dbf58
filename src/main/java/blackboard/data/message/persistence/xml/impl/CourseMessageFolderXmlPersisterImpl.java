/*
 * Writes CourseMessageFolder objects into DOM elements: persist builds a COURSEMESSAGEFOLDER
 * element with the id, the default flag, the label and a USERID child, and persistList collects
 * one such element per folder under a COURSEMESSAGEFOLDERS container. That container is created
 * with doc.createElement and returned unattached for the caller to place.
 */
package blackboard.data.message.persistence.xml.impl;

import blackboard.data.ValidationException;
import blackboard.data.message.domain.CourseMessageFolder;
import blackboard.data.message.persistence.xml.CourseMessageFolderXmlDef;
import blackboard.data.message.persistence.xml.CourseMessageFolderXmlPersister;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.BaseXmlPersister;
import blackboard.xml.XmlUtil;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CourseMessageFolderXmlPersisterImpl extends BaseXmlPersister implements CourseMessageFolderXmlPersister, CourseMessageFolderXmlDef
{
    @Override
    public Element persist(CourseMessageFolder obj, Document doc) throws ValidationException, PersistenceException
    {
      Element rootElement = XmlUtil.buildElement(doc, STR_XML_COURSEMESSAGEFOLDER, null);

      persistId(obj, rootElement);
 
      XmlUtil.buildChildValueElement(doc, rootElement, STR_XML_ISDEFAULT,
          Boolean.toString(obj.isDefault()));
      XmlUtil.buildChildValueElement(doc, rootElement, STR_XML_LABEL, obj.getLabel());
      
      // persist owning user id
      Element userElement = XmlUtil.buildChildElement(doc, rootElement, STR_XML_USERID, null);
      // The owning user id is passed to persistMappedId together with the USERID child and the
      // attribute name value, and the id it returns is stored back on the folder, so persisting
      // changes the caller's object.
      obj.setUserId(persistMappedId(obj.getUserId(), userElement, "value"));
      
      return rootElement;
    }
    
    /* (non-Javadoc)
     * @see blackboard.data.message.persistence.xml.CourseMessageFolderXmlPersister#persistList(java.util.List, org.w3c.dom.Document)
     */
    @Override
    public Element persistList(List<CourseMessageFolder> list, Document doc) throws ValidationException,
        PersistenceException
    {
      Element rootElement = doc.createElement(STR_XML_COURSEMESSAGEFOLDERS);
      // Folders appear in list order, and an empty list gives an empty container.
      for(CourseMessageFolder courseMessageFolder : list)
      {
        rootElement.appendChild(persist(courseMessageFolder, doc));
      }      
      return rootElement;
    }

    
}
