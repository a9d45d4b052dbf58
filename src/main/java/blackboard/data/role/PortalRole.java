package blackboard.data.role;

import blackboard.data.BbObject;
import blackboard.data.ValidationException;
import blackboard.data.ValidationWarning;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.intl.LocalizationUtil;

/**
 * PortalRole entity.
 */
@PublicAPI
public class PortalRole
    extends BbObject
{
  private static final long serialVersionUID = 7357028858477881742L;

  public static final DataType DATA_TYPE = new DataType(PortalRole.class);

  public static final String RESOURCE_BUNDLE = "institution_roles";

  /**
   * Defaults a new role to removable, not guest and not self-selectable, with no data source and a
   * row status of 0. Name, ID and description start unset.
   */
  public PortalRole()
  {
    _bbAttributes.setString("RoleName", null);
    _bbAttributes.setId("DataSourceId", Id.UNSET_ID);
    _bbAttributes.setString("RoleID", null);
    _bbAttributes.setString("Description", null);
    _bbAttributes.setBoolean("IsGuest", Boolean.valueOf(false));
    _bbAttributes.setBoolean("IsRemovable", Boolean.valueOf(true));
    _bbAttributes.setBoolean("IsSelfSelectable", Boolean.valueOf(false));
    
    _bbAttributes.setInteger("RowStatus", Integer.valueOf(0));
  }

  // Persistence framework methods

  public String getPersistentLabel()
  {
    // Returns the raw stored name, which getRoleName uses as its resource bundle key.
    return _bbAttributes.getSafeString("RoleName");
  }

  /**
   * Gets a localized representation of the roleName.
   * 
   * @return A String representing the role name.
   */
  public String getRoleName()
  {
    /*
     * The stored role name is used as the key into the role resource bundle.
     */

    return LocalizationUtil.getBundleString(RESOURCE_BUNDLE, getPersistentLabel());
  }

  public void setRoleName(String name)
  {
    _bbAttributes.setString("RoleName", name);
  }

  public String getRoleID()
  {
    return _bbAttributes.getSafeString("RoleID");
  }

  public void setRoleID(String roleId)
  {
    _bbAttributes.setString("RoleID", roleId);
  }

  public String getDescription()
  {
    return _bbAttributes.getSafeString("Description");
  }

  public void setDescription(String desc)
  {
    _bbAttributes.setString("Description", desc);
  }

  public Id getDataSourceId()
  {
    return _bbAttributes.getSafeId("DataSourceId");
  }

  public void setDataSourceId(Id dataSourceId)
  {
    _bbAttributes.setId("DataSourceId", dataSourceId);
  }

  /**
   * Gets a boolean flag indicating whether or not the Role name should be
   * selectable by the course or organization. Deprecated!
   * 
   * @return true if the role name should be selectable.
   */ 
  @Deprecated
  public boolean isSelfSelectable()
  {
    return _bbAttributes.getSafeBoolean("IsSelfSelectable");
  }

  /**
   * Sets the boolean flag indicating whether or not the Role name should be
   * selectable by the course or organization. Deprecated!
   * 
   * @param isSelfSelect
   *          Boolean indicating if the role name should be selectable
   */
  @Deprecated
  public void setIsSelfSelectable(boolean isSelfSelect)
  {
    _bbAttributes.setBoolean("IsSelfSelectable", Boolean.valueOf(isSelfSelect));
  }

  public boolean isRemovable()
  {
    return _bbAttributes.getSafeBoolean("IsRemovable");
  }

  public void setIsRemovable(boolean isRemovable)
  {
    _bbAttributes.setBoolean("IsRemovable", Boolean.valueOf(isRemovable));
  }

  public boolean isGuest()
  {
    return _bbAttributes.getSafeBoolean("IsGuest");
  }

  public void setIsGuest(boolean isGuest)
  {
    _bbAttributes.setBoolean("IsGuest", Boolean.valueOf(isGuest));
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  /**
   * Every failed check is collected before throwing, so one ValidationException reports all of
   * them. Nothing is thrown when all checks pass.
   */
  @Override
  public void validate() throws ValidationException
  {
    ValidationException ve = new ValidationException();

    // This checks the localized name returned by getRoleName, not the stored key.
    if (getRoleName() == null || "".equals(getRoleName()))
    {
      ve.addWarning(new ValidationWarning("Required field not set.", "roleName value must be set."));
    }

    if (getRoleID() == null || "".equals(getRoleID()))
    {
      ve.addWarning(new ValidationWarning("Required field not set.", "roleID value must be set."));
    }

    // A null description passes. Only text longer than 1000 characters is rejected, so exactly
    // 1000 is allowed.
    if (getDescription() != null && getDescription().length() > 1000)
    {
      ve.addWarning(new ValidationWarning("Description must not be longer than 1000 characters."));
    }

    if (ve.getWarnings().size() > 0)
    {
      throw ve;
    }
  }
}
