package blackboard.persist.gradebook.impl;

import blackboard.data.content.ContentFile;
import blackboard.data.content.UploadedFile;
import blackboard.data.gradebook.impl.Attempt;
import blackboard.data.gradebook.impl.AttemptFile;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.UploadedFileXmlLoader;
import blackboard.persist.gradebook.ext.AttemptFileXmlLoader;
import blackboard.persist.impl.BaseXmlLoader;
import blackboard.xml.XmlUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The AttemptFileXmlLoaderImpl implementation.
 */
public class AttemptFileXmlLoaderImpl extends BaseXmlLoader 
  implements AttemptFileXmlLoader, AttemptFileXmlDef {
  
  /**
   * Deserialize a list of AttemptFiles from an InputStream
   *
   * @param inStream the InputStream representing the AttemptFiles
   * @return the list of deserialized AttemptFiles
   * @throws PersistenceException If an error occurs while loading the specified InputStream
   */
  public List<AttemptFile> loadList(InputStream inStream) throws PersistenceException {
    try {
      // Any parse or load failure, including the IllegalArgumentException from a wrong element
      // name, is wrapped as PersistenceException.
      return loadList(XmlUtil.createDocFromInputStream(inStream).getDocumentElement());
    } 
    catch (Exception e) {
      throw new PersistenceException("Unable to parse provided InputStream.", e);
    }
  }

  /**
   * Deserialize a list of AttemptFiles from an Element.
   * 
   * @param rootElement the "ATTEMPTFILES" element
   * @return the list of deserialized AttemptFiles
   * @throws PersistenceException If an error occurs while loading the specified Element
   */
  private List<AttemptFile> loadList(Element rootElement) throws PersistenceException {
    assertIsAttemptFilesElement(rootElement);
    List<AttemptFile> list = new ArrayList<AttemptFile>();
    NodeList childList = rootElement.getChildNodes();
    for (int i = 0; i < childList.getLength(); i++) {
      Node childNode = childList.item(i);
      // Text and whitespace nodes between the child elements are skipped; every element child must
      // be ATTEMPTFILE or loading fails.
      if (childNode instanceof Element) {
        list.add(load((Element) childNode));
      }
    }
    return list;
  }

  /**
   * Deserialize an AttemptFile from an Element.
   * 
   * @param rootElement the Element representing the AttemptFile
   * @return the deserialized AttemptFile
   * @throws PersistenceException If an error occurs while loading the specified Element
   */
  private AttemptFile load(Element rootElement) throws PersistenceException {
    assertIsAttemptFileElement(rootElement);
    AttemptFile attemptFile = new AttemptFile();
    // Order follows the writer's layout: id on the root, then ATTEMPTID, FILETYPE and FILE
    // children.
    loadId(attemptFile, rootElement);
    loadAttemptId(attemptFile, rootElement);
    loadFileType(attemptFile, rootElement);
    loadFile(attemptFile, rootElement);
    return attemptFile;
  }

  /**
   * Deserialize the AttemptFile's id.
   * 
   * @param attemptFile the AttemptFile being built
   * @param rootElement the "ATTEMPTFILE" root element
   * @throws PersistenceException if any error occurs while parsing the id
   */
  private void loadId(AttemptFile attemptFile, Element rootElement) 
         throws PersistenceException {
    // The id is parsed as a ContentFile id, not an AttemptFile id.
    attemptFile.setId(loadId(ContentFile.DATA_TYPE, rootElement));
  }
  
  /**
   * Deserialize the AttemptFile's attemptId.
   * 
   * @param attemptFile the AttemptFile being built
   * @param rootElement the "ATTEMPTFILE" root element
   */
  private void loadAttemptId(AttemptFile attemptFile, Element rootElement) 
         throws PersistenceException {
     String attemptId = XmlUtil.getValueElementValue(rootElement, "ATTEMPTID");
     attemptFile.setAttemptId(XmlUtil.parseId(_pm.getContainer(), Attempt.DATA_TYPE, 
              attemptId));
  }
  
  /**
   * Deserializes the AttemptFile's FileType
   *
   * @param attemptFile the AttemptFile being built
   * @param rootElement the "ATTEMPTFILE" root element
   */
  private void loadFileType(AttemptFile attemptFile, Element rootElement) {
    String status = XmlUtil.getValueElementValue(rootElement, "FILETYPE");
    // The cast assumes parseBbEnum returns a FileType for this class.
    AttemptFile.FileType fileType = (AttemptFile.FileType) XmlUtil.parseBbEnum(status, AttemptFile.FileType.class);
    attemptFile.setFileType(fileType);
  }

  /**
   * Parsing the Attempt File - we leverage the functionality in UploadedFile
   * to do the actual parsing of the file.
   * 
   * @param attemptFile the AttemptFile being built
   * @param rootElement the "ATTEMPTFILE" root element
   * @throws PersistenceException if any error occurs while parsing the file
   */
  private void loadFile(AttemptFile attemptFile, Element rootElement) throws PersistenceException {
    UploadedFileXmlLoader loader = (UploadedFileXmlLoader) getLoader("UploadedFileXmlLoader");
    // Only the first FILE child is used.
    Element fileElement = XmlUtil.getFirstNamedElement(rootElement, "FILE");
    setFromFile(attemptFile, loader.load(fileElement));
  }

  /**
   * Assert that a specific Element is an AttemptFiles Element.
   * 
   * @param element the Element to test
   * @throws IllegalArgumentException if the specified Element is not an AttemptFiles Element
   */
  private void assertIsAttemptFilesElement(Element element) throws IllegalArgumentException {
    assertElementNameEquals(element, "ATTEMPTFILES");
  }

  /**
   * Assert that a specific Element is an AttemptFile Element.
   * 
   * @param element the Element to test
   * @throws IllegalArgumentException if the specified Element is not an AttemptFile Element
   */
  private void assertIsAttemptFileElement(Element element) throws IllegalArgumentException {
    assertElementNameEquals(element, "ATTEMPTFILE");
  }
  
  /**
   * Assert that element's name matches a given name.
   * 
   * @param element the element to test
   * @param name the name that should match
   */
  private void assertElementNameEquals(Element element, String name) throws IllegalArgumentException {
    // An exact, case-sensitive match on the node name; the exception carries no message.
    if (!element.getNodeName().equals(name)) {
      throw new IllegalArgumentException();
    }
  }
  
  /**
   * AttemptFile-specific logic to populate its data from a File object
   *
   * @param attemptFile the attemptFile to populate
   * @param file the file to pull data from
   * @throws PersistenceException an error occurs attempting to translate the action
   */
  private void setFromFile(AttemptFile attemptFile, UploadedFile file) throws PersistenceException {
    attemptFile.setName(file.getFileName());
    attemptFile.setSize(file.getFileSize());
    attemptFile.setAction(translateAction(file.getFileAction()));
    attemptFile.setLinkName(file.getLinkName());
    attemptFile.setBbUuid(file.getBbUuid());
    // The uploaded file's own id is not copied; the id comes from the ATTEMPTFILE element.
    attemptFile.setCreatedDate(file.getCreatedDate());
    attemptFile.setModifiedDate(file.getModifiedDate());
  }
  
  /**
   * Translates action constants from the UploadedFile type to AttemptFile.Action constants
   * @param action the UploadFile constant to be translate
   * @return the corresponding AttemptFile.Action constant
   * @throws PersistenceException if the action constant doesn't match up
   */
  private AttemptFile.Action translateAction(UploadedFile.Action action) throws PersistenceException {
    if (action == UploadedFile.Action.EMBED){
      return AttemptFile.Action.EMBED;
    }
    if (action == UploadedFile.Action.LINK){
      return AttemptFile.Action.LINK;
    }
    if (action == UploadedFile.Action.PACKAGE){
      return AttemptFile.Action.PACKAGE;
    }
    if (action == UploadedFile.Action.PORTFOLIO){
      return AttemptFile.Action.PORTFOLIO;
    }
    // Any action outside the four mapped ones, including DEFAULT, fails the whole load.
    throw new PersistenceException("Unknown file action type: " + action.toFieldName());
  }

}
