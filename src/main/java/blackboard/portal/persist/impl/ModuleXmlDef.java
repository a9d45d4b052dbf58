package blackboard.portal.persist.impl;

import blackboard.persist.impl.CommonXmlDef;

/**
 * XML element names of the module export form.
 */
public interface ModuleXmlDef extends CommonXmlDef
{
  /**
   * These values must match the element names in existing export files exactly, case included.
   */
  String STR_XML_MODULE = "MODULE";
  String STR_XML_TITLE = "TITLE";
  String STR_XML_DESCRIPTION = "DESCRIPTION";
  String STR_XML_TYPE = "TYPE";
}
