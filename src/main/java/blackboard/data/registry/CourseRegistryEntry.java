/*
 * A registry entry scoped to one course: next to the inherited key and value it keeps a course Id
 * and a row status in its attribute set, and reports its own DataType for persistence.
 */
package blackboard.data.registry;

import blackboard.persist.DataType;
import blackboard.persist.Id;

public class CourseRegistryEntry extends RegistryEntry
{
  private static final long serialVersionUID = -1136041724927692342L;

  public static final DataType DATA_TYPE = new DataType(CourseRegistryEntry.class);
  /**
   * Maximum length of a course registry key.
   */
  public static final int MAX_KEY_LENGTH = 255;
  /**
   * Maximum length of a course registry value.
   */
  public static final int MAX_VALUE_LENGTH = 255;

  public CourseRegistryEntry()
  {
    this(null, null);
  }

  public CourseRegistryEntry(String strKey, String strValue)
  {
    super(strKey, strValue);
    // The Id starts unset, so an entry is tied to no course until setCourseId runs. RowStatus
    // starts at 0 and has no accessor in this class.
    _bbAttributes.setId("CourseId", Id.UNSET_ID);
    _bbAttributes.setInteger("RowStatus", 0);
  }

  public Id getCourseId()
  {
    return _bbAttributes.getSafeId("CourseId");
  }

  public void setCourseId(Id iCourseId)
  {
    _bbAttributes.setId("CourseId", iCourseId);
  }

  public DataType getDataType()
  {
    return DATA_TYPE;
  }
}
