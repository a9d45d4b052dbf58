/*
 * Maps a row of group_roles, holding its identifier and display name. Its entitlements are read
 * through the security loader, keyed by the role type "groupRole" and this role's identifier.
 */
package blackboard.platform.security;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * A role within a course group (table group_roles); its entitlements come from
 * group_role_entitlement.
 */
@Table("group_roles")
public class GroupRole extends AbstractIdentifiable implements Entitled
{
  public static final DataType DATA_TYPE = new DataType(GroupRole.class);

  @Column(value = "group_role", def = "identifier", multiByte = true)
  private String _identifier;

  @Column(value = "name", def = "name", multiByte = true)
  private String _name;

  public String getIdentifier()
  {
    return _identifier;
  }

  public void setIdentifier(String identifier)
  {
    _identifier = identifier;
  }

  public String getName()
  {
    return _name;
  }

  public void setName(String name)
  {
    _name = name;
  }

  @Override
  public Entitlements getEntitlements()
  {
    // Entitlements are loaded anew on every call and not kept on the object; if the identifier has
    // not been set, null is passed to the loader.
    return SecurityDbUtil.getEntitlementDbLoader().loadByTypeAndRole("groupRole", _identifier);
  }
}
