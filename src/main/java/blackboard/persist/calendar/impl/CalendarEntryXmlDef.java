package blackboard.persist.calendar.impl;

import blackboard.persist.impl.CommonXmlDef;

/**
 * This interface defines the XML tags used in the default mapping for <code>CalendarEntry</code>
 * business objects.
 */
public interface CalendarEntryXmlDef extends CommonXmlDef
{
  /**
   * The name of the <code>CALENDAR</code> tag.
   */
  static final String STR_XML_CALENDAR = "CALENDAR";

  /**
   * The name of the <code>DESCRIPTION</code> tag.
   */
  static final String STR_XML_DESCRIPTION = "DESCRIPTION";

  /**
   * The name of the <code>TEXT</code> tag.
   */
  static final String STR_XML_TEXT = "TEXT";

  /**
   * The name of the <code>TITLE</code> tag.
   */
  static final String STR_XML_TITLE = "TITLE";

  /**
   * The name of the <code>TYPE</code> tag.
   */
  static final String STR_XML_TYPE = "TYPE";

  /**
   * The name of the <code>LOCATION</code> tag.
   */
  static final String STR_XML_LOCATION = "LOCATION";

  /**
   * The name of the <code>START</code> tag.
   */
  static final String STR_XML_START = "START";

  /**
   * The name of the <code>END</code> tag.
   */
  static final String STR_XML_END = "END";

  /**
   * The name of the <code>USERID</code> tag.
   */
  static final String STR_XML_USERID = "USERID";
}
