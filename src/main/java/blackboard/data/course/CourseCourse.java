/*
 * Records one cross-listing link between two courses as attributes in _bbAttributes, with typed
 * getters and setters for the parent and child course keys.
 */
package blackboard.data.course;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * Cross-lists a child course under a parent (master) course (row of course_course).
 */
public class CourseCourse extends BbObject
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType(CourseCourse.class);

  public CourseCourse()
  {
    // Both course keys and the data source key start as Id.UNSET_ID, and RowStatus starts at 0,
    // until they are set or loaded.
    _bbAttributes.setId("ParentCourseId", Id.UNSET_ID);
    _bbAttributes.setId("ChildCourseId", Id.UNSET_ID);
    _bbAttributes.setId("DataSourceId", Id.UNSET_ID);
    _bbAttributes.setInteger("RowStatus", 0);
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public Id getParentCourseId()
  {
    // getSafeId reads the same key the constructor registered, so renaming the key in one place
    // means renaming it in both.
    return _bbAttributes.getSafeId("ParentCourseId");
  }

  public void setParentCourseId(Id id)
  {
    _bbAttributes.setId("ParentCourseId", id);
  }

  public Id getChildCourseId()
  {
    return _bbAttributes.getSafeId("ChildCourseId");
  }

  public void setChildCourseId(Id id)
  {
    _bbAttributes.setId("ChildCourseId", id);
  }
}
