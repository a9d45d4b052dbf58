package blackboard.data.category;

import blackboard.data.BbObject;
import blackboard.persist.Id;

import java.util.ArrayList;
import java.util.List;

/**
 * A catalog category, of courses or of organizations.
 */
public abstract class BbAdminCategory extends BbObject
{
  private static final long serialVersionUID = -3405582860326427101L;

  /**
   * Not an attribute. It starts empty and the getter returns the live list, so it stays empty
   * unless a heavy load fills it.
   */
  private final List<Id> _portalRoles = new ArrayList<Id>();

  protected BbAdminCategory()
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

  /**
   * The ids of the portal roles the category is restricted to (filled by heavy loads).
   */
  public List<Id> getPortalRoles()
  {
    return _portalRoles;
  }
}
