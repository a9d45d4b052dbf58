/*
 * Builds an UploadedFile from a FILE element through a fixed sequence of small steps, each reading
 * one child element and setting one property. The root name is checked first, so any other element
 * is rejected with IllegalArgumentException before an object is created.
 */
package blackboard.persist.content.impl;

import blackboard.data.content.UploadedFile;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.UploadedFileXmlLoader;
import blackboard.persist.impl.BaseXmlLoader;
import blackboard.xml.XmlUtil;

import org.w3c.dom.Element;

public class UploadedFileXmlLoaderImpl extends BaseXmlLoader implements UploadedFileXmlLoader, UploadedFileXmlDef
{
  public UploadedFile load(Element rootElement) throws PersistenceException
  {
    assertIsFileElement(rootElement);
    UploadedFile uploadedFile = new UploadedFile();
    // Calls the private helper, which delegates to the inherited loadId overload taking a data
    // type.
    loadId(uploadedFile, rootElement);
    loadFileName(uploadedFile, rootElement);
    loadFileSize(uploadedFile, rootElement);
    loadFileAction(uploadedFile, rootElement);
    loadLinkName(uploadedFile, rootElement);
    loadDates(uploadedFile, rootElement);
    // The UUID is loaded last and only if present, so a missing BBUUID leaves the object's own
    // value in place.
    loadBbUid(uploadedFile, rootElement);
    return uploadedFile;
  }

  private void assertIsFileElement(Element element) throws IllegalArgumentException
  {
    // The comparison is exact and case-sensitive: "file" is rejected.
    if (!element.getNodeName().equals(STR_XML_FILE))
    {
      throw new IllegalArgumentException();
    }
  }


  private void loadId(UploadedFile uploadedFile, Element rootElement) throws PersistenceException
  {
    uploadedFile.setId(loadId(uploadedFile.getDataType(), rootElement));
  }


  private void loadFileName(UploadedFile uploadedFile, Element rootElement)
  {
    // Unlike the other fields, NAME is read with getElementValue, the accessor the staff loader
    // uses for the older form without a value child.
    String fileName = XmlUtil.getElementValue(rootElement, STR_XML_NAME);
    uploadedFile.setFileName(fileName);
  }

  private void loadFileSize(UploadedFile uploadedFile, Element rootElement)
  {
    // The size is parsed to an int here, though the database map stores it as a long.
    int fileSize = XmlUtil.parseInteger(XmlUtil.getValueElementValue(rootElement, STR_XML_SIZE));
    uploadedFile.setFileSize(fileSize);
  }

  private void loadFileAction(UploadedFile uploadedFile, Element rootElement)
  {
    String fileActionString = XmlUtil.getValueElementValue(rootElement, STR_XML_FILEACTION);
    // The cast is needed because parseBbEnum is given the enum class and returns a general type.
    UploadedFile.Action fileAction = (UploadedFile.Action) XmlUtil.parseBbEnum(fileActionString, UploadedFile.Action.class);
    uploadedFile.setFileAction(fileAction);
  }

  private void loadLinkName(UploadedFile uploadedFile, Element rootElement)
  {
    String linkName = XmlUtil.getValueElementValue(rootElement, STR_XML_LINKNAME);
    uploadedFile.setLinkName(linkName);
  }

  private void loadBbUid(UploadedFile uploadedFile, Element rootElement)
  {
    String bbuuid = XmlUtil.getValueElementValue(rootElement, STR_XML_BB_UUID);
    // Without this guard a missing BBUUID would overwrite the UUID with null.
    if (bbuuid != null)
    {
      uploadedFile.setBbUuid(bbuuid);
    }
  }
}
