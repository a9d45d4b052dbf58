/*
 * Writes an uploaded file as one XML element with its id, name, size, action, link name and UUID
 * as children, using the element names from UploadedFileXmlDef.
 */
package blackboard.persist.content.impl;

import blackboard.data.content.UploadedFile;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.UploadedFileXmlPersister;
import blackboard.persist.impl.BaseXmlPersister;
import blackboard.xml.XmlUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class UploadedFileXmlPersisterImpl extends BaseXmlPersister implements UploadedFileXmlPersister, UploadedFileXmlDef
{
  @Override
  public Element persist(UploadedFile file, Document doc) throws PersistenceException
  {
    Element root = doc.createElement(STR_XML_FILE);
    // persistId, from BaseXmlPersister, writes the file's id onto the new element.
    persistId(file, root);
    XmlUtil.buildChildElement(doc, root, STR_XML_NAME, file.getFileName());
    // The size is written as its decimal text, for example 2048 becomes "2048".
    XmlUtil.buildChildValueElement(doc, root, STR_XML_SIZE, Long.toString(file.getFileSize()));
    // With no action set, the action child is left out entirely rather than written empty.
    if (file.getFileAction() != null)
    {
      XmlUtil.buildChildValueElement(doc, root, STR_XML_FILEACTION, file.getFileAction().toFieldName());
    }
    XmlUtil.buildChildValueElement(doc, root, STR_XML_LINKNAME, file.getLinkName());
    XmlUtil.buildChildValueElement(doc, root, STR_XML_BB_UUID, file.getBbUuid());
    return root;
  }
}
