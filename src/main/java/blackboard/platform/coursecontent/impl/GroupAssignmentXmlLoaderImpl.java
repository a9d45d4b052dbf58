package blackboard.platform.coursecontent.impl;

import blackboard.data.content.Content;
import blackboard.data.course.Group;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.BaseXmlLoader;
import blackboard.platform.coursecontent.GroupAssignment;
import blackboard.platform.coursecontent.GroupAssignmentXmlLoader;
import blackboard.xml.XmlUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Loads objects previously serialized by GroupAssignmentXmlPersisterImpl.
 */
public class GroupAssignmentXmlLoaderImpl extends BaseXmlLoader implements GroupAssignmentXmlLoader, GroupAssignmentXmlDef
{
	@Override
	public List<GroupAssignment> loadList(InputStream inStream) throws PersistenceException
	{
		try
		{
			// The stream is parsed to a DOM and its document element must be GROUPCONTENTLIST;
			// otherwise the IllegalArgumentException is wrapped like any parse failure.
			return loadList(XmlUtil.createDocFromInputStream(inStream).getDocumentElement());
		}
		catch (Exception e)
		{
			// Every failure, including a wrong root element or a bad child, surfaces here as a
			// PersistenceException with the cause kept.
			throw new PersistenceException("Unable to parse provided InputStream.", e);
		}
	}

	/**
	 * Loads a list of objects previously serialized by GroupAssignmentXmlPersisterImpl.persistList().
	 * 
	 * @param rootElement
	 *            Root element of objects to load.
	 * @return A list of the loaded objects.
	 * @throws PersistenceException
	 *             Thrown if the loading fails.
	 */
	private List<GroupAssignment> loadList(Element rootElement) throws PersistenceException
	{
		// The list root must be exactly GROUPCONTENTLIST, the name persistList writes; any other
		// name is rejected before children are read.
		if (!rootElement.getNodeName().equals("GROUPCONTENTLIST"))
		{
			throw new IllegalArgumentException();
		}

		List<GroupAssignment> list = new ArrayList<GroupAssignment>();
		NodeList childList = rootElement.getChildNodes();

		// Only element children count, so whitespace text and comments between GROUPCONTENT
		// entries are skipped; a non-GROUPCONTENT element still fails in load.
		for (int nLoop = 0; nLoop < childList.getLength(); nLoop++)
		{
			Node childNode = childList.item(nLoop);
			if (childNode instanceof Element)
			{
				list.add(load((Element) childNode));
			}
		}

		return list;
	}

	/**
	 * Loads previously saved information.
	 * @param rootElement - This will potentially be the root element of the document.
	 * @throws IllegalArgumentException - parameter specifies an incorrect root element.
	 * @throws PersistenceException
	 */
	public GroupAssignment load(Element rootElement) throws IllegalArgumentException, PersistenceException
	{
		// Each entry must be GROUPCONTENT, matching the element persist builds; an empty root
		// yields an empty list instead.
		if (!rootElement.getNodeName().equals("GROUPCONTENT"))
		{
		    throw new IllegalArgumentException();
		}

		GroupAssignment obj = new GroupAssignment();
		obj.setId(loadId(obj.getDataType(), rootElement));
		obj.setGroupName(XmlUtil.getValueElementValue(rootElement, "GROUPNAME"));
		// A missing or unparsable GROUPPOSITION falls back to null.
		obj.setGroupPosition(XmlUtil.parseIntegerEx(XmlUtil.getValueElementValue(rootElement, "GROUPPOSITION"), null));
		// A missing ISASSIGNED keeps the default assigned value of a new GroupAssignment.
		obj.setAssigned(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(rootElement, "ISASSIGNED"), obj.isAssigned()));

		String strGroupId = XmlUtil.getValueElementValue(rootElement, "GROUPID");
		// GROUPID and CONTENTID are parsed through the persistence container, so ids written as
		// mapped values by the persister are turned back into typed Ids.
		obj.setGroupId(XmlUtil.parseId(_pm.getContainer(), Group.DATA_TYPE, strGroupId));

		String strContentId = XmlUtil.getValueElementValue(rootElement, "CONTENTID");
		obj.setContentId(XmlUtil.parseId(_pm.getContainer(), Content.DATA_TYPE, strContentId));

		return obj;
	}
}
