package blackboard.data.category;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * Restricts a category to one portal role.
 */
public class CategoryRoleAssociation extends BbObject
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType(CategoryRoleAssociation.class);

  public CategoryRoleAssociation()
  {
    // The keys here are "categoryId" and "portalRoleId", in lower camel case. Getters must use
    // exactly these strings.
    _bbAttributes.setId("categoryId", Id.UNSET_ID);
    _bbAttributes.setId("portalRoleId", Id.UNSET_ID);
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public Id getCategoryId()
  {
    return _bbAttributes.getSafeId("categoryId");
  }

  /**
   * The id of the portal (institution) role the category is restricted to.
   */
  public Id getPortalRole()
  {
    return _bbAttributes.getSafeId("portalRoleId");
  }
}
