package blackboard.platform.coursecontent.impl;

/**
 * XML tag definitions for the Group Assignment
 */

public interface GroupAssignmentXmlDef {
  // constants for Group Content XML
  /** XML string for group content list */
  static final String STR_XML_GROUPCONTENT_LIST = "GROUPCONTENTLIST";

  /** XML string for group content */
  static final String STR_XML_GROUPCONTENT = "GROUPCONTENT";

  /** XML string for group id */
  static final String STR_XML_GROUPID = "GROUPID";

  /** XML string for content id */
  static final String STR_XML_CONTENTID = "CONTENTID";

  /** XML string for group name */
  static final String STR_XML_GROUPNAME = "GROUPNAME";

  /** XML string for group position */
  static final String STR_XML_GROUPPOSITION = "GROUPPOSITION";

  /** XML string for is_assigned */
  static final String STR_XML_ISASSIGNED = "ISASSIGNED";
}
