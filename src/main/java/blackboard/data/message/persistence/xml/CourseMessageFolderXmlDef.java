/*
 * Element names shared by the course message folder XML loader and persister; the plural name is
 * the list container around singular folder elements.
 */
package blackboard.data.message.persistence.xml;

import blackboard.persist.impl.CommonXmlDef;

public interface CourseMessageFolderXmlDef extends CommonXmlDef
{
  String STR_XML_COURSEMESSAGEFOLDERS = "COURSEMESSAGEFOLDERS";
  String STR_XML_COURSEMESSAGEFOLDER  = "COURSEMESSAGEFOLDER";
  String STR_XML_ISDEFAULT  = "ISDEFAULT";
  String STR_XML_LABEL		= "LABEL";
  String STR_XML_USERID		= "USERID";
}
