/*
 * A course catalog category: every field comes from BbAdminCategory, and the class only supplies
 * its own DATA_TYPE through getDataType.
 */
package blackboard.data.category;

import blackboard.persist.DataType;

/**
 * A course catalog category (row of gateway_categories).
 */
public class BbCourseCategory extends BbAdminCategory
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType(BbCourseCategory.class);

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }
}
