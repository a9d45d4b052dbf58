package blackboard.data.category;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * Puts an organization into an organization category (row of community_course_categories).
 */
public class BbOrganizationCategoryMembership extends BbObject
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType(BbOrganizationCategoryMembership.class);

  private String _batchUid;

  public BbOrganizationCategoryMembership()
  {
    _bbAttributes.setId("CategoryId", Id.UNSET_ID);
    _bbAttributes.setId("CourseId", Id.UNSET_ID);
    _bbAttributes.setId("DataSourceId", Id.UNSET_ID);
    _bbAttributes.setBoolean("IsAvailable", true);
    _bbAttributes.setInteger("RowStatus", 0);
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public Id getCategoryId()
  {
    return _bbAttributes.getSafeId("CategoryId");
  }

  public void setCategoryId(Id categoryId)
  {
    _bbAttributes.setId("CategoryId", categoryId);
  }

  public Id getCourseId()
  {
    return _bbAttributes.getSafeId("CourseId");
  }

  public void setCourseId(Id courseId)
  {
    _bbAttributes.setId("CourseId", courseId);
  }

  /**
   * Same as {@link #setCourseId(Id)}: an organization is stored as a course.
   */
  public void setOrganizationId(Id organizationId)
  {
    setCourseId(organizationId);
  }

  /**
   * The batch uid kept in the uid table of the membership.
   */
  public String getBatchUID()
  {
    return _batchUid;
  }

  public void setBatchUID(String batchUid)
  {
    _batchUid = batchUid;
  }
}
