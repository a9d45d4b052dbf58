package blackboard.data.category;

import blackboard.persist.DataType;

/**
 * Puts an organization into an organization category (row of community_course_categories); an organization is stored
 * as a course, so the membership is kept as a course's is.
 */
public class BbOrganizationCategoryMembership extends BbCourseCategoryMembership
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType(BbOrganizationCategoryMembership.class);

  /**
   * Overridden so organization memberships report their own data type rather than the course one
   * they inherit.
   */
  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }
}
