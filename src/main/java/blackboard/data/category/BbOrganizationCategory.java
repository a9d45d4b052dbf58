/*
 * An organization catalog category: every field comes from BbAdminCategory, and the class only
 * supplies its own DATA_TYPE through getDataType.
 */
package blackboard.data.category;

import blackboard.persist.DataType;

/**
 * An organization catalog category (row of community_categories).
 */
public class BbOrganizationCategory extends BbAdminCategory
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType(BbOrganizationCategory.class);

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }
}
