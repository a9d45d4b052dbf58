package blackboard.data.navigation;

import blackboard.data.BbObject;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * A class to represent roles that are allowed to see and edit particular tabs.
 * 
 * @deprecated
 */
@Deprecated
public class TabInstitutionRole extends BbObject
{
  private static final long serialVersionUID = -2102302210486141912L;

  public static final DataType DATA_TYPE = new DataType(TabInstitutionRole.class);

  public TabInstitutionRole()
  {
    // Both ids start as the unset id, so the getters have a value to return before either setter
    // is called.
    _bbAttributes.setId("TabId", Id.UNSET_ID);
    _bbAttributes.setId("PortalRoleId", Id.UNSET_ID);
  }

  /**
   * Gets the tab id
   * 
   * @return the tab id
   */
  public Id getTabId()
  {
    // Reads through the safe accessor, so an attribute that was never set does not surface as a
    // failure here.
    return _bbAttributes.getSafeId("TabId");
  }

  /**
   * Sets the tab id
   * 
   * @param id the value of the tab id
   */
  public void setTabId(Id id)
  {
    _bbAttributes.setId("TabId", id);
  }

  /**
   * Gets the portal role id
   * 
   * @return the portal role id
   */
  public Id getPortalRoleId()
  {
    return _bbAttributes.getSafeId("PortalRoleId");
  }

  /**
   * Sets the portal role id
   * 
   * @param val the value of the portal role id
   */
  public void setPortalRoleId(Id val)
  {
    _bbAttributes.setId("PortalRoleId", val);
  }

  /**
   * Returns the institution role to which this tab is assigned.
   * 
   * @return A <code>InstRole</code> object .
   */
  public User.InstRole getInstitutionRole()
  {
    // Derived from the stored portal role id on every call; only the portal role id is kept, not
    // the enum.
    return User.InstRole.mapToInstRole(getPortalRoleId());
  }

  /**
   * Specifies the institution role to which this tab is assigned.
   * 
   * @param role The <code>InstRole</code> object.
   */
  public void setInstitutionRole(User.InstRole role)
  {
    // Stored as a portal role id, so this setter and setPortalRoleId write the same attribute and
    // the later call wins.
    setPortalRoleId(User.InstRole.mapToPortalRoleId(role));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

}
