package blackboard.persist.gradebook.impl;

import blackboard.data.content.UploadedFile;
import blackboard.data.gradebook.impl.AttemptFile;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.UploadedFileXmlPersister;
import blackboard.persist.gradebook.ext.AttemptFileXmlPersister;
import blackboard.persist.impl.BaseXmlPersister;
import blackboard.xml.XmlUtil;

import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The AttemptFileXmlPersisterImpl implementation.
 */
public class AttemptFileXmlPersisterImpl extends BaseXmlPersister
  implements AttemptFileXmlPersister, AttemptFileXmlDef {

  /** {@inheritDoc} */
  public Element persistList(List<AttemptFile> attemptFiles, Document doc) throws PersistenceException {
    Element rootElement = doc.createElement("ATTEMPTFILES");
    Iterator<AttemptFile> i = attemptFiles.iterator();
    while(i.hasNext())
    {
      // Elements keep the list's order; an empty list gives an empty ATTEMPTFILES element.
      rootElement.appendChild(persist(i.next(), doc));
    }
    return rootElement;
  }
  
  private Node persist(AttemptFile attemptFile, Document doc) throws PersistenceException {
    // Written in the order the loader reads back: id on the root, then ATTEMPTID, FILETYPE and
    // FILE.
    Element rootElement = createRootElement(attemptFile, doc);
    persistAttemptId(attemptFile, doc, rootElement);
    persistFileType(attemptFile, doc, rootElement);
    persistFile(attemptFile, doc, rootElement);
    return rootElement;
  }
  
  /**
   * Create the root element placeholder for the persisted Attempt File.
   *
   * @param attemptFile the AttemptFile to persist
   * @param doc the parent Document
   * @return the "ATTEMPTFILE" element
   */
  private Element createRootElement(AttemptFile attemptFile, Document doc)
            throws PersistenceException
  {
    Element rootElement = doc.createElement("ATTEMPTFILE");
    persistId(attemptFile, rootElement);
    return rootElement;
  }
  
  /**
   * Persists the Attempts File's attempt Id.
   * 
   * @param attemptFile the AttemptFile to persist
   * @param doc the parent Document
   * @param rootElement the parent root Element
   * @throws PersistenceException if an error occurs persisting any of the information
   */
  private void persistAttemptId(AttemptFile attemptFile, Document doc, Element rootElement)
      throws PersistenceException
  {
    Element aiElement = XmlUtil.buildChildElement(doc, rootElement, "ATTEMPTID", null);
    // Side effect: the attempt file's attempt id is replaced with the value persistMappedId
    // returns.
    attemptFile.setAttemptId(persistMappedId(attemptFile.getAttemptId(), aiElement, "value"));
  }
  
  /**
   * Persists the Attempt File's file type
   * 
   * @param attemptFile the AttemptFile to persist
   * @param doc the parent Document
   * @param rootElement the parent root Element
   */
  private void persistFileType(AttemptFile attemptFile, Document doc, Element rootElement) {
    AttemptFile.FileType fileType = attemptFile.getFileType();
    XmlUtil.buildChildValueElement(doc, rootElement, "FILETYPE", XmlUtil.writeBbEnum(fileType));
  }
  
  /**
   * Persists the AttemptFile's file under a File element.
   * 
   * @param attemptFile the AttemptFile to persist
   * @param doc the parent Document
   * @param rootElement the parent root Element
   * @throws PersistenceException if an error occurs persisting any of the information
   */
  private void persistFile(AttemptFile attemptFile, Document doc, Element rootElement) throws PersistenceException {
    UploadedFileXmlPersister persister = (UploadedFileXmlPersister) getPersister("UploadedFileXmlPersister");
    Element fileElement = persister.persist(createFile(attemptFile), doc);
    rootElement.appendChild(fileElement);
  }
  
  private UploadedFile createFile(AttemptFile attemptFile) throws PersistenceException {
    UploadedFile uploadedFile = new UploadedFile();
    // The same id is also set on the root element, so it is written twice.
    uploadedFile.setId(attemptFile.getId());
    uploadedFile.setFileName(attemptFile.getName());
    uploadedFile.setFileSize(attemptFile.getSize());
    uploadedFile.setFileAction(translateAction(attemptFile.getAction()));
    uploadedFile.setLinkName(attemptFile.getLinkName());
    uploadedFile.setBbUuid(attemptFile.getBbUuid());
    uploadedFile.setCreatedDate(attemptFile.getCreatedDate());
    uploadedFile.setModifiedDate(attemptFile.getModifiedDate());
    return uploadedFile;
  }
  
  private UploadedFile.Action translateAction(AttemptFile.Action action) throws PersistenceException {
    if(action == AttemptFile.Action.EMBED) {
      return UploadedFile.Action.EMBED;
    }
    if(action == AttemptFile.Action.LINK) {
      return UploadedFile.Action.LINK;
    }
    if(action == AttemptFile.Action.PACKAGE) {
      return UploadedFile.Action.PACKAGE;
    }
    if(action == AttemptFile.Action.PORTFOLIO) {
      return UploadedFile.Action.PORTFOLIO;
    }
    // Any action outside the four mapped ones, including DEFAULT, fails the export.
    throw new PersistenceException("Unknown file action type: " + action.toFieldName());
  }
}
