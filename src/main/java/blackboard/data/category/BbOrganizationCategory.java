package blackboard.data.category;

import blackboard.persist.DataType;
import blackboard.persist.Id;

import java.util.ArrayList;
import java.util.List;

/**
 * An organization catalog category (row of community_categories).
 */
public class BbOrganizationCategory extends BbAdminCategory
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType(BbOrganizationCategory.class);

  private final List<Id> _portalRoles = new ArrayList<Id>();

  public BbOrganizationCategory()
  {
    _bbAttributes.setId("ParentId", Id.UNSET_ID);
    _bbAttributes.setId("DataSourceId", Id.UNSET_ID);
    _bbAttributes.setString("BatchUid", null);
    _bbAttributes.setString("Title", null);
    _bbAttributes.setString("Description", null);
    _bbAttributes.setInteger("RowStatus", 0);
    _bbAttributes.setBoolean("FrontPageInd", true);
    _bbAttributes.setBoolean("IsAvailable", true);
    _bbAttributes.setBoolean("IsRestricted", true);
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  /**
   * The ids of the portal roles the category is restricted to (filled by heavy loads).
   */
  public List<Id> getPortalRoles()
  {
    return _portalRoles;
  }
}
