/*
 * Writes GroupAttemptFile objects as XML, the inverse of GroupAttemptFileXmlLoaderImpl.
 * persistList wraps one GROUPATTEMPTFILE element per item in a GROUPATTEMPTFILES element. Each
 * item carries its id, its mapped group attempt id, its file type name and a FILE element produced
 * by the UploadedFileXmlPersister from an UploadedFile built out of the attempt file's fields.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.data.content.UploadedFile;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.UploadedFileXmlPersister;
import blackboard.persist.impl.BaseXmlPersister;
import blackboard.platform.gradebook2.AttemptFileType;
import blackboard.platform.gradebook2.GroupAttemptFile;
import blackboard.platform.gradebook2.integration.GroupAttemptFileXmlPersister;
import blackboard.xml.XmlUtil;

import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GroupAttemptFileXmlPersisterImpl extends BaseXmlPersister implements GroupAttemptFileXmlPersister, GroupAttemptFileXmlDef
{

	private Element persist(GroupAttemptFile obj, Document doc) throws PersistenceException
	{
		Element rootElement = XmlUtil.buildElement(doc, "GROUPATTEMPTFILE", null);

		persistId(obj, rootElement);

		persistGroupAttemptId(obj, doc, rootElement);

		persistFileType(obj, doc, rootElement);

		persistFile(obj, doc, rootElement);

		return rootElement;
	}

	private void persistGroupAttemptId(GroupAttemptFile attemptFile, Document doc, Element rootElement) throws PersistenceException
	{
		Element aiElement = XmlUtil.buildChildElement(doc, rootElement, "GROUPATTEMPTID", null);
		// persistMappedId writes the id into the value attribute, and its result replaces the
		// object's group attempt id, so persisting changes the object passed in.
		attemptFile.setGroupAttemptId(persistMappedId(attemptFile.getGroupAttemptId(), aiElement, "value"));
	}

	private void persistFileType(GroupAttemptFile attemptFile, Document doc, Element rootElement)
	{
		AttemptFileType fileType = attemptFile.getFileType();
		// The enum constant's name is written so that the loader's valueOf can read it back.
		XmlUtil.buildChildValueElement(doc, rootElement, "FILETYPE", fileType.name());

	}

	private void persistFile(GroupAttemptFile attemptFile, Document doc, Element rootElement) throws PersistenceException
	{
		UploadedFileXmlPersister persister = (UploadedFileXmlPersister)getPersister("UploadedFileXmlPersister");
		Element fileElement = persister.persist(createFile(attemptFile), doc);
		rootElement.appendChild(fileElement);
	}
	
	private UploadedFile createFile(GroupAttemptFile attemptFile)
	{
		UploadedFile uploadedFile = new UploadedFile();

		uploadedFile.setId(attemptFile.getFileId());
		uploadedFile.setFileName(attemptFile.getName());
		uploadedFile.setFileSize(attemptFile.getSize());
		// The file is marked with the LINK action and carries the attempt file's id, name, size,
		// link name, date and UUID.
		uploadedFile.setFileAction(UploadedFile.Action.LINK);
		uploadedFile.setLinkName(attemptFile.getLinkName());
		uploadedFile.setModifiedDate(attemptFile.getModifiedDate());
		uploadedFile.setBbUuid(attemptFile.getBbUuid());
		return uploadedFile;
	}

	@Override
	public Element persistList(List<GroupAttemptFile> list, Document doc) throws PersistenceException
	{
		// The element is created but not attached to doc, so the caller must append it; an empty
		// list yields an empty GROUPATTEMPTFILES element.
		Element rootElement = doc.createElement("GROUPATTEMPTFILES");
		Iterator<GroupAttemptFile> i = list.iterator();
		while(i.hasNext())
		{
			rootElement.appendChild(persist(i.next(), doc));
		}
		return rootElement;
	}

}
