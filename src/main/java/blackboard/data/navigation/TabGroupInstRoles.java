package blackboard.data.navigation;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.role.PortalRole;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

import java.io.Serializable;

/**
 * A class to represent a record in the tab_group_inst_roles table. This is a utility table to relate organization
 * tab groups to institution roles that are allowed to see and edit those tablegroups.
 *
 */
@Table("tab_group_inst_roles")
public class TabGroupInstRoles extends AbstractIdentifiable implements Serializable
{
  private static final long serialVersionUID = 2554189787473335254L;

  public static final DataType DATA_TYPE = new DataType(TabGroupInstRoles.class);

  /**
   * Column holding the tab group side of the link; the annotation ties it to a TabGroup record.
   */
  @Column("tab_group_pk1")
  @RefersTo(TabGroup.class)
  private Id _tabGroupId;

  /**
   * Column holding the role side of the link; the value is a PortalRole id, despite the
   * institution role naming.
   */
  @Column("institution_roles_pk1")
  @RefersTo(PortalRole.class)
  private Id _institutionRoleId;

  /**
   * Get the InstitutionRoleId
   *
   * @return The InstitutionRoleId value
   */
  public Id getInstitutionRoleId()
  {
    return _institutionRoleId;
  }

  /**
   * Set the InstitutionRoleId
   *
   * @param institutionRoleId New value of the InstitutionRoleId field.
   */
  public void setInstitutionRoleId(Id institutionRoleId)
  {
    // No check is made; null or unset ids are stored as given and left for the persistence layer
    // to reject.
    _institutionRoleId = institutionRoleId;
  }

  /**
   * Get the TabGroupId
   *
   * @return The TabGroupId value
   */
  public Id getTabGroupId()
  {
    return _tabGroupId;
  }

  /**
   * Set the TabGroupId
   *
   * @param tabGroupId New value of the TabGroupId field.
   */
  public void setTabGroupId(Id tabGroupId)
  {
    _tabGroupId = tabGroupId;
  }
}
