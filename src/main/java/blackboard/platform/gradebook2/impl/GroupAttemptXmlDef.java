/*
 * Names the XML elements read when group attempts are loaded; GroupAttemptXmlLoaderImpl implements
 * this interface so it can use the names unqualified. GROUPATTEMPTS is the root and each
 * GROUPATTEMPT is a child; the other names are fields inside an attempt or inside its submission
 * and comment blocks.
 */
package blackboard.platform.gradebook2.impl;

/**
 * XML element names used when loading group attempts from XML.
 */
public interface GroupAttemptXmlDef
{
  String STR_XML_GROUPATTEMPTS = "GROUPATTEMPTS";
  String STR_XML_GROUPATTEMPT = "GROUPATTEMPT";
  String STR_XML_SCORE = "SCORE";
  String STR_XML_GRADE = "GRADE";
  String STR_XML_STATUS = "STATUS";

  String STR_XML_DATEADDED = "DATEADDED";
  String STR_XML_DATEATTEMPTED = "DATEATTEMPTED";

  String STR_XML_STUDENTCOMMENTS = "STUDENTCOMMENTS";
  String STR_XML_INSTRUCTORCOMMENTS = "INSTRUCTORCOMMENTS";
  String STR_XML_INSTRUCTORNOTES = "INSTRUCTORNOTES";
  String STR_XML_COMMENT_IS_PUBLIC = "COMMENTISPUBLIC";

  String STR_XML_GROUP_ASSIGNMENT_ID = "GROUPCONTENTID";
  String STR_XML_ASSESSMENT_ATTEMPT_ID = "ASSESSMENTATTEMPTID";

  String STR_XML_STUDENTSUBMISSION = "STUDENTSUBMISSION";
  String STR_XML_TYPE = "TYPE";
  String STR_XML_TEXT = "TEXT";
}
