/*
 * Rebuilds CourseMessageFolder objects from XML. A stream is parsed into a DOM whose document
 * element must be the COURSEMESSAGEFOLDERS container; each COURSEMESSAGEFOLDER child is turned
 * into a folder by load, which reads the id, the default flag, the label and an optional owning
 * user id. Element names come from CourseMessageFolderXmlDef, which the matching persister also
 * uses.
 */
package blackboard.data.message.persistence.xml.impl;

import blackboard.base.BbList;
import blackboard.data.message.domain.CourseMessageFolder;
import blackboard.data.message.persistence.xml.CourseMessageFolderXmlDef;
import blackboard.data.message.persistence.xml.CourseMessageFolderXmlLoader;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.BaseXmlLoader;
import blackboard.util.StringUtil;
import blackboard.xml.XmlUtil;

import java.io.InputStream;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CourseMessageFolderXmlLoaderImpl extends BaseXmlLoader implements CourseMessageFolderXmlLoader, CourseMessageFolderXmlDef
{
    @Override
    public CourseMessageFolder load(Element rootElement) throws PersistenceException
    {
      // A wrongly named element throws IllegalArgumentException; when reached through
      // loadList(InputStream) that exception ends up wrapped in PersistenceException.
      if (!StringUtil.isEqual(STR_XML_COURSEMESSAGEFOLDER, rootElement.getNodeName()))
        throw new IllegalArgumentException("Expected root element: " + STR_XML_COURSEMESSAGEFOLDER
            + " but got " + rootElement.getNodeName());

      CourseMessageFolder obj = new CourseMessageFolder();
      
      obj.setId(loadId(obj.getDataType(), rootElement));
      // The new folder's own isDefault value is the parseBoolean fallback, which keeps the
      // constructor default when ISDEFAULT gives no usable value.
      obj.setDefault(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(rootElement, STR_XML_ISDEFAULT),
          obj.isDefault()));
      obj.setLabel(XmlUtil.getValueElementValue(rootElement, STR_XML_LABEL));
      String strUserId = XmlUtil.getValueElementValue(rootElement, STR_XML_USERID);
      // The user id is optional: an empty or missing USERID value leaves the folder's user id as
      // constructed, and only a non-empty string is parsed as a User id using the container from
      // _pm.
      if(StringUtil.notEmpty(strUserId))
      {
        Id userId = XmlUtil.parseId(_pm.getContainer(), User.DATA_TYPE, strUserId);
        obj.setUserId(userId);
      }

      return obj;
    }
    
    /* (non-Javadoc)
     * @see blackboard.data.message.persistence.xml.CourseMessageFolderXmlLoader#loadList(java.io.InputStream)
     */
    @Override
    public BbList<CourseMessageFolder> loadList(InputStream is) throws PersistenceException
    {
      try
      {
        return loadList(XmlUtil.createDocFromInputStream(is).getDocumentElement());
      }
      catch (Exception e)
      {
        throw new PersistenceException("Unable to parse provided InputStream.", e);
      }
    }
    
    /* (non-Javadoc)
     * @see blackboard.data.message.persistence.xml.CourseMessageFolderXmlLoader#loadList(org.w3c.dom.Element)
     */
    @Override
    public BbList<CourseMessageFolder> loadList(Element rootElement) throws PersistenceException
    {

      if (!rootElement.getNodeName().equals(STR_XML_COURSEMESSAGEFOLDERS))
      {
          throw new IllegalArgumentException();
      }
      
      BbList<CourseMessageFolder> list = new BbList<CourseMessageFolder>();

      NodeList childList = rootElement.getChildNodes();
      // Only element children named COURSEMESSAGEFOLDER are loaded, in document order; whitespace
      // text and other elements are skipped, and an empty container gives an empty list.
      for(int nLoop = 0; nLoop < childList.getLength(); nLoop++)
      {
        Node childNode = childList.item(nLoop);
        if ((childNode instanceof Element)
            && (childNode.getNodeName().equals(STR_XML_COURSEMESSAGEFOLDER)))
        {
          list.add(load((Element)childNode));
        }
      }

      return list;
    }
}
