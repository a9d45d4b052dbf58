/*
 * Element names for the course message XML format: the message fields, its participant list with
 * per-user read state and folder, and its attachment entries.
 */
package blackboard.data.message.persistence.xml;

import blackboard.persist.impl.CommonXmlDef;

public interface CourseMessageXmlDef extends CommonXmlDef
{
  String STR_XML_COURSEMESSAGES = "COURSEMESSAGES";
  String STR_XML_COURSEMESSAGE  = "COURSEMESSAGE";
  String STR_XML_BODY						= "BODY";
  String STR_XML_SUBJECT				= "SUBJECT";
  String STR_XML_SENDERUSERID				= "SENDERUSERID";
  String STR_XML_RECEIVERS					= "RECEIVERS";
  String STR_XML_CONVERSATIONMETADATAID			= "CONVERSATIONMETADATAID";
  String STR_XML_SENTDATE								= "SENTDATE";
  String STR_XML_TYPE										= "TYPE";
  String STR_XML_PARTICIPANTS = "PARTICIPANTS";
  String STR_XML_PARTICIPANT  = "PARTICIPANT";
  String STR_XML_USERID       = "USERID";
  /**
   * The element written for this constant is MESSAGEFOLDERID, without a course prefix in the XML
   * name.
   */
  String STR_XML_COURSE_MESSAGEFOLDERID = "MESSAGEFOLDERID";
  String STR_XML_ISREAD = "ISREAD";
  
  /**
   * Attachments follow the same plural-container, singular-entry pattern as messages and
   * participants.
   */
  String STR_XML_ATTACHMENTS = "ATTACHMENTS";
  String STR_XML_ATTACHMENT  = "ATTACHMENT";
  String STR_XML_LINK_NAME = "LINK_NAME";
  String STR_XML_FILE_NAME = "NAME";
  String STR_XML_FILE_SIZE		 = "SIZE";

}
