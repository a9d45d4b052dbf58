/*
 * Element names used when ConversationMetadata is written to and read from XML; the plural name
 * wraps lists of the singular one.
 */
package blackboard.data.message.persistence.xml;

import blackboard.persist.impl.CommonXmlDef;

public interface ConversationMetdataXmlDef extends CommonXmlDef
{
  String STR_XML_CONVERSATIONMETDATAS = "CONVERSATIONMETDATAS";
  String STR_XML_CONVERSATIONMETDATA  = "CONVERSATIONMETDATA";
  String STR_XML_ISBROADCAST  = "ISBROADCAST";
  String STR_XML_ISREPLY		= "ISREPLY";
}
