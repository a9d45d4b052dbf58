/*
 * Holds the course navigation image settings (source, link and name) under named keys in the
 * inherited attribute store. The constructor seeds all three with empty strings rather than null,
 * so a fresh object reads back empty text. RESOURCE_BUNDLE and IS_DEFAULT are constants for
 * callers, and nothing in this class reads them.
 */
package blackboard.portal.data;

import blackboard.data.BbObject;
import blackboard.persist.DataType;

public class CourseBranding extends BbObject
{
  private static final long serialVersionUID = 451997660742995641L;
  public static final DataType DATA_TYPE = new DataType(CourseBranding.class);
  public static final Boolean IS_DEFAULT = Boolean.TRUE;

  public static final String RESOURCE_BUNDLE = "course_brands";

  public CourseBranding()
  {
    _bbAttributes.setString("CourseImageNavSrc", "");
    _bbAttributes.setString("CourseImageNavLink", "");
    _bbAttributes.setString("CourseImageNavName", "");
  }

  public String getCourseImageNavSrc()
  {
    return _bbAttributes.getSafeString("CourseImageNavSrc");
  }

  public void setCourseImageNavSrc(String str)
  {
    // The value is stored as given, with no trimming or validation.
    _bbAttributes.setString("CourseImageNavSrc", str);
  }

  public String getCourseImageNavLink()
  {
    return _bbAttributes.getSafeString("CourseImageNavLink");
  }

  public void setCourseImageNavLink(String str)
  {
    _bbAttributes.setString("CourseImageNavLink", str);
  }

  public String getCourseImageNavName()
  {
    return _bbAttributes.getSafeString("CourseImageNavName");
  }

  public void setCourseImageNavName(String str)
  {
    _bbAttributes.setString("CourseImageNavName", str);
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }
}
