package blackboard.persist.course.impl;

import blackboard.base.FormattedText;
import blackboard.data.course.Group;
import blackboard.data.course.GroupSignUpSheet;
import blackboard.data.navigation.Tab;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.GroupXmlLoader;
import blackboard.persist.impl.BaseXmlLoader;
import blackboard.persist.impl.mapping.FormattedTextMapping;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.util.StringUtil;
import blackboard.xml.XmlUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds Group objects from GROUP elements, reading the layout written by GroupXmlPersisterImpl.
 */
public class GroupXmlLoaderImpl extends BaseXmlLoader implements GroupXmlLoader, GroupXmlDef
{

    /**
     * Make a new Group object that fills in all the values of the specified
     * XML Definition.
     *
     * @param rootElement The GROUP XML Element
     * @return The Group representation
     * @throws IllegalArgumentException If the element is not a GROUP element
     * @throws PersistenceException     If an exception occurs during the load
     */
    public Group load(Element rootElement) throws IllegalArgumentException, PersistenceException
    {
        // Root name check is case sensitive; any other element name is rejected before anything is
        // read.
        if(!rootElement.getNodeName().equals(STR_XML_GROUP)) throw new IllegalArgumentException();

        Group obj = new Group();

        obj.setId(loadId(obj.getDataType(), rootElement));
        obj.setTitle(XmlUtil.getValueElementValue(rootElement, STR_XML_TITLE));
        // TITLE is read first as a value element, and as plain element text only when that gives
        // null or empty.
        if(obj.getTitle() == null || obj.getTitle().length() == 0) { obj.setTitle(XmlUtil.getElementValue(rootElement, STR_XML_TITLE)); }

        // description
        Element descElement = XmlUtil.getFirstNamedElement(rootElement, STR_XML_DESCRIPTION, false);
        if(descElement != null)
        {
            String strDesc = XmlUtil.getElementValue(descElement);
            // Plain text directly inside DESCRIPTION takes precedence and gets the default type;
            // TEXT and the FLAGS are used only when it is empty.
            if(strDesc != null && strDesc.length() > 0) obj.setDescription(new FormattedText(strDesc, FormattedText.Type.DEFAULT));
            else
            {
                obj.setDescription(new FormattedText(XmlUtil.getElementValue(descElement, STR_XML_TEXT), FormattedTextMapping.flagsToType(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(
                    descElement,
                    STR_XML_ISHTML
                )),
                                                                                                                                          XmlUtil.parseBoolean(
                                                                                                                                              XmlUtil.getValueElementValue(
                                                                                                                                                  descElement,
                                                                                                                                                  STR_XML_ISNEWLINELITERAL
                                                                                                                                              )
                                                                                                                                          ))));
            }
        }

        obj.setModifiedDate(super.getModifiedDate(rootElement));
        // batchUid
        obj.setBatchUid(XmlUtil.getValueElementValue(rootElement, STR_XML_BATCH_UID));

        String strTemp = XmlUtil.getValueElementValue(rootElement, STR_XML_SET_ID);
        // An empty SETID is passed to parseId as is; how it treats that value decides the set id.
        obj.setSetId(XmlUtil.parseId(_pm.getContainer(), Group.DATA_TYPE, strTemp));

        strTemp = XmlUtil.getValueElementValue(rootElement, STR_XML_TAB_ID);
        obj.setTabId(XmlUtil.parseId(_pm.getContainer(), Tab.DATA_TYPE, strTemp));

        obj.setMaximumEnrollment(XmlUtil.parseInteger(XmlUtil.getValueElementValue(rootElement, STR_XML_MAXENROLLMENT)));

        // flags
        Element flagsElement = XmlUtil.getFirstNamedElement(rootElement, "FLAGS", false);
        if(flagsElement != null)
        {
            // Each flag falls back to the Group's current value when absent, so a missing FLAGS
            // child keeps the constructor default.
            obj.setIsAvailable(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(flagsElement, "ISAVAILABLE"), obj.getIsAvailable()));

            obj.setGroupSet(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(flagsElement, STR_XML_ISGROUPSET), obj.isGroupSet()));

            obj.setSelfEnrolledAllowed(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(flagsElement, STR_XML_SELFENROLLALLOWED), obj.isSelfEnrolledAllowed()));

            obj.setShowSignUp(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(flagsElement, STR_XML_SHOWSIGNUP), obj.isShowSignUp()));

            obj.setSignUpOnly(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(flagsElement, STR_XML_ISSIGNUPONLY), obj.isSignUpOnly()));

            obj.setCustomizable(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(flagsElement, STR_XML_ISCUSTOMIZABLE), obj.isCustomizable()));

            String flag = XmlUtil.getValueElementValue(flagsElement, STR_XML_HASDBOARD);
            // These three are set only when the value is non-empty. Note that ISPUBLIC controls
            // email availability.
            if(StringUtil.notEmpty(flag))
            {
                obj.setIsDiscussionBoardAvailable(XmlUtil.parseBoolean(flag, obj.getIsDiscussionBoardAvailable()));
            }
             flag = XmlUtil.getValueElementValue(flagsElement, STR_XML_HASXFER);
            if(StringUtil.notEmpty(flag))
            {
                obj.setIsTransferAreaAvailable(XmlUtil.parseBoolean(flag, obj.getIsTransferAreaAvailable()));
            }
            flag = XmlUtil.getValueElementValue(flagsElement, STR_XML_ISPUBLIC);
            if(StringUtil.notEmpty(flag))
            {
                obj.setIsEmailAvailable(XmlUtil.parseBoolean(flag, obj.getIsEmailAvailable()));
            }
        }
        

        Element sheetElement = XmlUtil.getFirstNamedElement(rootElement, STR_XML_SIGNUP_SHEET, false);
        if(sheetElement != null)
        {
            GroupSignUpSheet sheet = new GroupSignUpSheet();
            sheet.setName(sheetElement.getAttribute(STR_XML_SHEET_NAME));
            sheet.setShowGroupMembers(XmlUtil.parseBoolean(sheetElement.getAttribute(STR_XML_SHEET_SHOW_MEMBERS)));
            sheet.setGroupId(XmlUtil.parseId(_pm.getContainer(), Group.DATA_TYPE, sheetElement.getAttribute(STR_XML_SHEET_GROUPID)));

            // the sheet's own description, falling back to the group's
            Element sheetDescElement = XmlUtil.getFirstNamedElement(sheetElement, STR_XML_DESCRIPTION, false);
            // When the sheet has no DESCRIPTION, the group's DESCRIPTION is reused. If neither
            // exists, the null element is passed on to XmlUtil.
            if(sheetDescElement == null) sheetDescElement = XmlUtil.getFirstNamedElement(rootElement, STR_XML_DESCRIPTION, false);

            sheet.setDescription(new FormattedText(XmlUtil.getElementValue(sheetDescElement, STR_XML_TEXT), FormattedTextMapping.flagsToType(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(
                sheetDescElement,
                STR_XML_ISHTML
            )),
                                                                                                                                            XmlUtil.parseBoolean(XmlUtil.getValueElementValue(
                                                                                                                                                sheetDescElement,
                                                                                                                                                STR_XML_ISNEWLINELITERAL
                                                                                                                                            )
                                                                                                                                            )
            )));

            obj.setSignUpSheet(sheet);
        }

        String uuid = XmlUtil.getValueElementValue(rootElement, STR_XML_UUID);
        if(!StringUtil.isEmpty(uuid))
        {
            // setUuid rejects malformed input with IllegalArgumentException; ignoring it keeps the
            // Group's default uuid and lets the load go on.
            try{obj.setUuid(uuid);}
            catch(IllegalArgumentException e){}// an invalid uuid keeps the default
        }
        return obj;
    }// load()

    /**
     * Make a new Group object that fills in all the values of the specified
     * XML Definition.
     *
     * @param is The InputStream containing the GROUP XML
     * @return Group - Filled in representation of Group
     * @throws IllegalArgumentException - If the InputStream is not in the expected format
     * @throws PersistenceException     - If an exception occurs during the load
     */
    public Group load(InputStream is) throws IllegalArgumentException, PersistenceException
    {
        // Any failure, including the IllegalArgumentException for a wrong root, is wrapped as a
        // PersistenceException with a localized message.
        try{return load(XmlUtil.createDocFromInputStream(is).getDocumentElement());}
        catch(Exception e)
        {
            BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("common");
            throw new PersistenceException(bundle.getString("common.error.parse.input.stream"), e);
        }
    }// load()

    /**
     * Make a new list of Group objects that fills in all the values of the specified
     * XML Definition.
     *
     * @param rootElement The GROUPS XML Element
     * @return List of the Groups found
     * @throws IllegalArgumentException - If the element is not a GROUPS element
     * @throws PersistenceException     - If an exception occurs during the load
     */
    public List<Group> loadList(Element rootElement) throws IllegalArgumentException, PersistenceException
    {
        if(!rootElement.getNodeName().equals(STR_XML_GROUPS)) throw new IllegalArgumentException();
        List<Group> list = new ArrayList<Group>();
        NodeList childList = rootElement.getChildNodes();
        for(int nLoop = 0; nLoop < childList.getLength(); nLoop++)
        {
            Node childNode = childList.item(nLoop);
            // Text, comment and non-GROUP children are skipped. The first bad GROUP child stops
            // the whole list load.
            if(childNode instanceof Element && childNode.getNodeName().equals(STR_XML_GROUP)) { list.add(load((Element) childNode)); }// if
        }// for
        return list;
    }// loadList()

    /**
     * Make a new list of Group objects that fills in all the values of the specified
     * XML Definition.
     *
     * @param is The InputStream containing the GROUPS XML
     * @return List of the Groups found
     * @throws IllegalArgumentException - If the InputStream is not in the expected format
     * @throws PersistenceException     - If an exception occurs during the load
     */
    public List<Group> loadList(InputStream is) throws IllegalArgumentException, PersistenceException
    {
        try{return loadList(XmlUtil.createDocFromInputStream(is).getDocumentElement());}
        catch(Exception e)
        {
            BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("common");
            throw new PersistenceException(bundle.getString("common.error.parse.input.stream"), e);
        }
    }// loadList()

}// class GroupXmlLoaderImpl
