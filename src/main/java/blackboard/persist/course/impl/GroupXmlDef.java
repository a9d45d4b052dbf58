/*
 * Names the XML elements and attributes that the group XML loader and persister both use, so a
 * GROUPS document written by one reads back through the other.
 */
package blackboard.persist.course.impl;

import blackboard.persist.impl.CommonXmlDef;

public interface GroupXmlDef extends CommonXmlDef
{

    static final String STR_XML_DESCRIPTION = "DESCRIPTION";
    static final String STR_XML_GROUP = "GROUP";
    static final String STR_XML_GROUPS = "GROUPS";
    @Deprecated
    static final String STR_XML_HASCHAT = "HASCHATROOM";
    /**
     * The loader reads these three from FLAGS only when non-empty, so an absent flag keeps the
     * group's current value; ISPUBLIC sets e-mail availability.
     */
    static final String STR_XML_HASDBOARD = "HASDISCUSSIONBOARD";
    static final String STR_XML_HASXFER = "HASTRANSFERAREA";
    /**
     * A description's FLAGS element carries these two, which map together to one formatted-text
     * type.
     */
    static final String STR_XML_ISHTML = "ISHTML";
    static final String STR_XML_ISNEWLINELITERAL = "ISNEWLINELITERAL";
    static final String STR_XML_ISPUBLIC = "ISPUBLIC";
    static final String STR_XML_TEXT = "TEXT";
    static final String STR_XML_TITLE = "TITLE";
    static final String STR_XML_SET_ID = "SETID";
    static final String STR_XML_ISGROUPSET = "ISGROUPSET";
    static final String STR_XML_SELFENROLLALLOWED = "SELFENROLLALLOWED";
    static final String STR_XML_SHOWSIGNUP = "SHOWSIGNUP";
    static final String STR_XML_ISSIGNUPONLY = "ISSIGNUPONLY";
    static final String STR_XML_ISCUSTOMIZABLE = "ISCUSTOMIZABLE";
    static final String STR_XML_MAXENROLLMENT = "MAXENROLLMENT";
    static final String STR_XML_TAB_ID = "TABID";
    static final String STR_XML_SIGNUP_SHEET = "SIGNUPSHEET";
    /**
     * NAME, GROUPID and SHOWMEMBERS are attributes of the SIGNUPSHEET element, not child elements.
     */
    static final String STR_XML_SHEET_NAME = "NAME";
    static final String STR_XML_SHEET_GROUPID = "GROUPID";
    static final String STR_XML_SHEET_SHOW_MEMBERS = "SHOWMEMBERS";
    static final String STR_XML_BATCH_UID = "BATCHUID";
    static final String STR_XML_UUID = "UUID";

}// interface GroupXmlDef
