/*
 * Rebuilds GroupAttemptFile objects from XML: a GROUPATTEMPTFILES root holding GROUPATTEMPTFILE
 * elements, each with an id, a GROUPATTEMPTID value, a FILETYPE value and a FILE element. Ids are
 * mapped through the persistence container. The FILE element is handed to the
 * UploadedFileXmlLoader, and its result is copied field by field into the attempt file. The format
 * read here is the one GroupAttemptFileXmlPersisterImpl writes.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.data.content.ContentFile;
import blackboard.data.content.UploadedFile;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.UploadedFileXmlLoader;
import blackboard.persist.impl.BaseXmlLoader;
import blackboard.platform.gradebook2.AttemptFileType;
import blackboard.platform.gradebook2.GroupAttempt;
import blackboard.platform.gradebook2.GroupAttemptFile;
import blackboard.platform.gradebook2.integration.GroupAttemptFileXmlLoader;
import blackboard.xml.XmlUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GroupAttemptFileXmlLoaderImpl extends BaseXmlLoader implements GroupAttemptFileXmlLoader, GroupAttemptFileXmlDef
{

    @Override
    public List<GroupAttemptFile> loadList(InputStream inStream) throws PersistenceException
    {
        // Any failure is wrapped into one PersistenceException, including parse errors and the
        // IllegalArgumentException thrown for a wrong root or child name.
        try
        {
            return loadList(XmlUtil.createDocFromInputStream(inStream).getDocumentElement());
        } catch (Exception e)
        {
            throw new PersistenceException("Unable to parse provided InputStream.", e);
        }
    }

    private List<GroupAttemptFile> loadList(Element rootElement) throws PersistenceException
    {
        if (!rootElement.getNodeName().equals("GROUPATTEMPTFILES"))
        {
            throw new IllegalArgumentException();
        }
        List<GroupAttemptFile> list = new ArrayList<GroupAttemptFile>();
        NodeList childList = rootElement.getChildNodes();
        // Only Element children are loaded, so whitespace text and comments between entries are
        // skipped; an element with any other name fails inside load.
        for (int nLoop = 0; nLoop < childList.getLength(); nLoop++)
        {
            Node childNode = childList.item(nLoop);
            if (childNode instanceof Element)
            {
                list.add(load((Element)childNode));
            }
        }
        return list;
    }

    public GroupAttemptFile load(Element rootElement) throws IllegalArgumentException, PersistenceException
    {
        if (!rootElement.getNodeName().equals("GROUPATTEMPTFILE"))
            throw new IllegalArgumentException();

        GroupAttemptFile obj = new GroupAttemptFile();

        // The steps run in this order, and an exception in any of them aborts the element with no
        // partial object returned.
        loadId(obj, rootElement);

        loadGroupAttemptId(obj, rootElement);

        loadFileType(obj, rootElement);

        loadFile(obj, rootElement);

        return obj;
    }

	private void loadId(GroupAttemptFile attemptFile, Element rootElement) throws PersistenceException
	{
		attemptFile.setId(loadId(attemptFile.getDataType(), rootElement));
	}

    private void loadGroupAttemptId(GroupAttemptFile attemptFile, Element rootElement) throws PersistenceException
    {
    	
    	String attemptId = XmlUtil.getValueElementValue(rootElement, "GROUPATTEMPTID");
    	
    	// The external id string is parsed as a GroupAttempt id through the container.
    	attemptFile.setGroupAttemptId(XmlUtil.parseId(_pm.getContainer(), GroupAttempt.DATA_TYPE, attemptId));
    }

    private void loadFileType(GroupAttemptFile attemptFile, Element rootElement)
    {
        String strFileType = XmlUtil.getValueElementValue(rootElement, "FILETYPE");
        // valueOf needs the exact enum constant name, as written by the persister's name(); a
        // string that matches no constant throws IllegalArgumentException.
        AttemptFileType fileType = AttemptFileType.valueOf(strFileType);
        attemptFile.setFileType(fileType);
    }

    private void loadFile(GroupAttemptFile attemptFile, Element rootElement) throws PersistenceException
    {
    	// The uploaded file loader, fetched by name, parses the FILE element; the cast requires
    	// that this name resolves to that loader type.
    	UploadedFileXmlLoader loader = (UploadedFileXmlLoader)getLoader("UploadedFileXmlLoader");

        Element fileElement = XmlUtil.getFirstNamedElement(rootElement, "FILE");

        setFromFile(attemptFile, loader.load(fileElement));
    }
    
    private void setFromFile(GroupAttemptFile attemptFile, UploadedFile uploadedFile) throws PersistenceException
    {
    	// The uploaded file's id is turned back into an external string and re-parsed, so the
    	// stored file id carries the ContentFile data type.
    	attemptFile.setFileId(XmlUtil.parseId(_pm.getContainer(), ContentFile.DATA_TYPE, uploadedFile.getId().toExternalString()));
    	attemptFile.setName(uploadedFile.getFileName());
    	attemptFile.setSize(uploadedFile.getFileSize());
    	attemptFile.setLinkName(uploadedFile.getLinkName());
    	attemptFile.setModifiedDate(uploadedFile.getModifiedDate());
    	attemptFile.setBbUuid(uploadedFile.getBbUuid());
    }
}
