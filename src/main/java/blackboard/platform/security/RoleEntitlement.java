/*
 * A data object pairing one role identifier with one entitlement uid; both stay null until the
 * one-argument constructor or the setters fill them. getDataType returns one shared DataType built
 * from this class.
 */
package blackboard.platform.security;

import blackboard.data.BbObject;
import blackboard.persist.DataType;

/**
 * Grants one entitlement (by uid) to one role (by role identifier); a row of
 * system_roles_entitlement or course_roles_entitlement.
 */
public class RoleEntitlement extends BbObject
{
  private static final long serialVersionUID = 1L;
  public static final DataType DATA_TYPE = new DataType(RoleEntitlement.class);

  private String roleIdentifier;
  private String entitlementUid;

  public RoleEntitlement()
  {
  }

  /**
   * Leaves the role identifier null; a caller sets it afterwards with setRoleIdentifier.
   */
  public RoleEntitlement(String entitlementUid)
  {
    this.entitlementUid = entitlementUid;
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public String getRoleIdentifier()
  {
    return roleIdentifier;
  }

  public void setRoleIdentifier(String roleIdentifier)
  {
    this.roleIdentifier = roleIdentifier;
  }

  public String getEntitlementUid()
  {
    return entitlementUid;
  }

  public void setEntitlementUid(String entitlementUid)
  {
    this.entitlementUid = entitlementUid;
  }
}
