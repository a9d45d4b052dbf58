package blackboard.persist.course.impl;

import blackboard.base.GenericFieldComparator;
import blackboard.data.course.Group;
import blackboard.data.course.GroupSignUpSheet;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.GroupXmlPersister;
import blackboard.persist.impl.BaseXmlPersister;
import blackboard.persist.impl.mapping.FormattedTextMapping;
import blackboard.xml.XmlUtil;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes Group objects in the layout GroupXmlLoaderImpl reads back.
 */
public class GroupXmlPersisterImpl extends BaseXmlPersister implements GroupXmlPersister, GroupXmlDef
{

    /**
     * Store the data from the Group object in a new Element.
     *
     * @param obj  The Group object whose data to store
     * @param doc  The document used to create the Element
     * @return The new GROUP Element
     * @throws PersistenceException if an exception occurs during storage
     */
    public Element persist(Group obj, Document doc) throws PersistenceException
    {
        Element rootElement = doc.createElement(STR_XML_GROUP);
        // The sheet is loaded once up front; a null result means no SIGNUPSHEET element is
        // written.
        GroupSignUpSheet sheet = obj.loadSignUpSheet();
        String uuid = obj.getUuid();

        persistId(obj, rootElement);
        XmlUtil.buildChildValueElement(doc, rootElement, STR_XML_TITLE, obj.getTitle());
        // A group without a description gets no DESCRIPTION element; the loader then leaves it unset.
        if (obj.getDescription() != null)
        {
        Element descElement = XmlUtil.buildChildElement(doc, rootElement, STR_XML_DESCRIPTION, null);
        // The description is always written as TEXT with FLAGS, never as inline text, so the
        // loader takes its TEXT branch.
        XmlUtil.buildChildElement(doc, descElement, STR_XML_TEXT, obj.getDescription().getText());
        // build the description flags
        Element descFlagsElement = XmlUtil.buildChildElement(doc, descElement, "FLAGS", null);
        XmlUtil.buildChildValueElement(doc, descFlagsElement, STR_XML_ISHTML, String.valueOf(FormattedTextMapping.typeToHtmlInd(obj.getDescription().getType())));
        XmlUtil.buildChildValueElement(doc, descFlagsElement, STR_XML_ISNEWLINELITERAL, String.valueOf(FormattedTextMapping.typeToLineBreakInd(obj.getDescription().getType())));
        }

        persistModifiedDate(obj.getModifiedDate(), doc, rootElement);

        Element giElement = XmlUtil.buildChildElement(doc, rootElement, STR_XML_SET_ID, null);
        // The mapped id returned is stored back on the group, so exporting changes the set id held
        // by obj.
        obj.setSetId(persistMappedId(obj.getSetId(), giElement, "value"));

        Element tabElement = XmlUtil.buildChildElement(doc, rootElement, STR_XML_TAB_ID, null);
        obj.setTabId(persistMappedId(obj.getTabId(), tabElement, "value"));

        XmlUtil.buildChildValueElement(doc, rootElement, STR_XML_MAXENROLLMENT, String.valueOf(obj.getMaximumEnrollment()));

        // String.valueOf turns a null batch uid into the text "null", and that text is written
        // out.
        XmlUtil.buildChildValueElement(doc, rootElement, STR_XML_BATCH_UID, String.valueOf(obj.getBatchUid()));

        // group flags
        Element flagsElement = XmlUtil.buildChildElement(doc, rootElement, "FLAGS", null);
        XmlUtil.buildChildValueElement(doc, flagsElement, "ISAVAILABLE", String.valueOf(obj.getIsAvailable()));
        XmlUtil.buildChildValueElement(doc, flagsElement, STR_XML_ISGROUPSET, String.valueOf(obj.isGroupSet()));
        XmlUtil.buildChildValueElement(doc, flagsElement, STR_XML_SELFENROLLALLOWED, String.valueOf(obj.isSelfEnrolledAllowed()));
        XmlUtil.buildChildValueElement(doc, flagsElement, STR_XML_SHOWSIGNUP, String.valueOf(obj.isShowSignUp()));
        XmlUtil.buildChildValueElement(doc, flagsElement, STR_XML_ISSIGNUPONLY, String.valueOf(obj.isSignUpOnly()));
        XmlUtil.buildChildValueElement(doc, flagsElement, STR_XML_ISCUSTOMIZABLE, String.valueOf(obj.isCustomizable()));

        // Signup sheet
        if(sheet != null) rootElement.appendChild(persistSignupSheet(obj, doc));

        // Store uuid
        XmlUtil.buildChildValueElement(doc, rootElement, STR_XML_UUID, uuid);
        return rootElement;
    }// persist()

    private Element persistSignupSheet(Group obj, Document doc) throws PersistenceException
    {
        Element sheetElement = doc.createElement(STR_XML_SIGNUP_SHEET);
        // The sheet is loaded again here instead of being passed in from persist, and the result
        // is assumed to be non-null.
        GroupSignUpSheet sheet = obj.loadSignUpSheet();

        sheetElement.setAttribute(STR_XML_SHEET_NAME, sheet.getName());
        // Like the set and tab ids, the sheet's group id is replaced with the mapped id returned.
        sheet.setGroupId(persistMappedId(sheet.getGroupId(), sheetElement, STR_XML_SHEET_GROUPID));
        sheetElement.setAttribute(STR_XML_SHEET_SHOW_MEMBERS, String.valueOf(sheet.isShowGroupMembers()));

        Element descElement = XmlUtil.buildChildElement(doc, sheetElement, STR_XML_DESCRIPTION, null);
        XmlUtil.buildChildElement(doc, descElement, STR_XML_TEXT, sheet.getDescription().getText());
        // build the description flags
        Element descFlagsElement = XmlUtil.buildChildElement(doc, descElement, "FLAGS", null);
        XmlUtil.buildChildValueElement(doc, descFlagsElement, STR_XML_ISHTML, String.valueOf(FormattedTextMapping.typeToHtmlInd(sheet.getDescription().getType())));
        XmlUtil.buildChildValueElement(doc, descFlagsElement, STR_XML_ISNEWLINELITERAL, String.valueOf(FormattedTextMapping.typeToLineBreakInd(sheet.getDescription().getType())));

        return sheetElement;
    }

    /**
     * Store the data from the each Group object in the list in a new
     * Element, sorted by id.
     *
     * @param list The list of Group objects to store in a new Element
     * @param doc  The document used to create the Elements
     * @return The stored Element with list of Groups
     * @throws PersistenceException if an exception occurs during storage
     */
    public Element persistList(List<Group> list, Document doc) throws PersistenceException
    {
        Element rootElement = doc.createElement(STR_XML_GROUPS);

        GenericFieldComparator<Group> comparator = new GenericFieldComparator<Group>("getId", Group.class);
        // Sorts the caller's list in place by getId, so the caller's order changes too; this makes
        // the output order stable by id.
        Collections.sort(list, comparator);
        Iterator<Group> i = list.iterator();
        while(i.hasNext()) { rootElement.appendChild(persist(i.next(), doc)); }

        // return
        return rootElement;
    }

}// class GroupXmlPersisterImpl
