package blackboard.persist.course.impl;

import blackboard.persist.impl.CommonXmlDef;

/**
 * Element names shared by the course loader and persister, so the XML one writes is the XML the
 * other reads back.
 */
public interface CourseXmlDef extends CommonXmlDef
{
  /**
   * The persister writes and the loader reads these names, so renaming one changes the archive
   * format for both sides.
   */
  public static final String STR_XML_COURSE = "COURSE";
  public static final String STR_XML_COURSEID = "COURSEID";
  public static final String STR_XML_TITLE = "TITLE";
  public static final String STR_XML_DESCRIPTION = "DESCRIPTION";
  public static final String STR_XML_BATCHUID = "BATCHUID";
  public static final String STR_XML_SERVICELEVEL = "SERVICELEVEL";
}
