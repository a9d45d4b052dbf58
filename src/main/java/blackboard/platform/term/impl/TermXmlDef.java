/*
 * Element-name constants for term data in XML, one per term field, added to the shared names
 * inherited from CommonXmlDef.
 */
package blackboard.platform.term.impl;

import blackboard.persist.impl.CommonXmlDef;

public interface TermXmlDef extends CommonXmlDef
{
  /**
   * TERMS and TERM are the plural and single-term names; the constants below name individual
   * fields.
   */
  public final static String STR_XML_TERMS = "TERMS";
  public final static String STR_XML_TERM = "TERM";

  public final static String STR_XML_NAME = "NAME";
  public final static String STR_XML_DESCRIPTION = "DESCRIPTION";
  public final static String STR_XML_SOURCEDID_ID = "SOURCEDID_ID";
  public final static String STR_XML_SOURCEDID_SOURCE = "SOURCEDID_SOURCE";
  public final static String STR_XML_DATA_SRC_ID = "DATA_SRC_ID";
  public final static String STR_XML_DURATION = "DURATION";
  public final static String STR_XML_START_DATE = "START_DATE";
  public final static String STR_XML_END_DATE = "END_DATE";
  public final static String STR_XML_DAYS_OF_USE = "DAYS_OF_USE";
  public final static String STR_XML_ROW_STATUS = "ROW_STATUS";

  public final static String STR_XML_TYPE = "TYPE";
  public final static String STR_XML_TEXT = "TEXT";

}
