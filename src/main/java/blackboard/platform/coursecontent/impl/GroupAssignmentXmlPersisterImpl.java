/*
 * Serializes group assignments into DOM elements that GroupAssignmentXmlLoaderImpl reads back.
 * persistList makes a GROUPCONTENTLIST element and appends one GROUPCONTENT element per
 * assignment, each built by persist. Each GROUPCONTENT carries the id, group name, position and
 * assigned flag as value elements, plus GROUPID and CONTENTID elements whose ids go through the
 * base class's mapped-id handling.
 */
package blackboard.platform.coursecontent.impl;

import blackboard.persist.PersistenceException;
import blackboard.persist.impl.BaseXmlPersister;
import blackboard.platform.coursecontent.GroupAssignment;
import blackboard.platform.coursecontent.GroupAssignmentXmlPersister;
import blackboard.xml.XmlUtil;

import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Persists GroupAssignments to an XML document.
 */
public class GroupAssignmentXmlPersisterImpl extends BaseXmlPersister 
                                             implements GroupAssignmentXmlPersister, GroupAssignmentXmlDef
{
	private Element persist(GroupAssignment obj, Document doc) throws PersistenceException
	{
		Element rootElement = XmlUtil.buildElement(doc, "GROUPCONTENT", null);
		persistId(obj, rootElement);
		XmlUtil.buildChildValueElement(doc, rootElement, "GROUPNAME", obj.getGroupName());
		XmlUtil.buildChildValueElement(doc, rootElement, "GROUPPOSITION", String.valueOf(obj.getGroupPosition()));
		XmlUtil.buildChildValueElement(doc, rootElement, "ISASSIGNED", String.valueOf(obj.isAssigned()));

		Element groupElement = XmlUtil.buildChildElement(doc, rootElement, "GROUPID", null);
		// The id returned by persistMappedId is written back onto the assignment, so persisting
		// changes the caller's object. The id itself is stored as the child element's "value"
		// attribute.
		obj.setGroupId(persistMappedId(obj.getGroupId(), groupElement, "value"));
		Element contentElement = XmlUtil.buildChildElement(doc, rootElement, "CONTENTID", null);
		obj.setContentId(persistMappedId(obj.getContentId(), contentElement, "value"));
		return rootElement;
	}

	/**
	 * Saves a list of GroupAssignments to XML.
	 * 
	 * @param list - list of objects to persist.
	 * @param doc - Document to serialize objects to.
	 * @return - Root element.
	 * @throws PersistenceException
	 */
	@Override
	public Element persistList(List<GroupAssignment> list, Document doc) throws PersistenceException
	{
		// The root is created but not attached to doc, so the caller must insert it. An empty list
		// yields an empty GROUPCONTENTLIST, which the loader turns into an empty list.
		Element rootElement = doc.createElement("GROUPCONTENTLIST");

		for (Iterator<GroupAssignment> i = list.iterator(); i.hasNext(); )
		{
			rootElement.appendChild(persist(i.next(), doc));
		}

		return rootElement;
	}
}
