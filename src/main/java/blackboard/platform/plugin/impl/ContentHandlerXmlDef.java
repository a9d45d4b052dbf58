package blackboard.platform.plugin.impl;

import blackboard.persist.impl.CommonXmlDef;

/**
 * XML element names of the content handler export form.
 */
public interface ContentHandlerXmlDef extends CommonXmlDef
{
  /**
   * Element of one handler; the plural name is the element wrapping a list of them.
   */
  String STR_XML_CONTENTHANDLER = "CONTENTHANDLER";
  String STR_XML_CONTENTHANDLERS = "CONTENTHANDLERS";
}
