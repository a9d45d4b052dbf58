/*
 * Lists the portal administration permissions as enum constants, each tied to an entitlement uid
 * of the form system.portaloptions.<area>.<action>. Every IEntitlement method is forwarded
 * unchanged to an EntitlementDelegate built from that uid. The managemodules area has only CREATE
 * and MODIFY, while managetabgroups covers VIEW, CREATE, MODIFY and DELETE.
 */
package blackboard.portal.data;

import blackboard.platform.security.Entitlement;
import blackboard.platform.security.IEntitlement;
import blackboard.platform.security.impl.EntitlementDelegate;

/**
 * Entitlements for managing portal tabs, tab groups and modules.
 */
public enum PortalEntitlement implements IEntitlement
{
  MANAGE_MODULES_CREATE("system.portaloptions.managemodules.CREATE"),
  MANAGE_MODULES_MODIFY("system.portaloptions.managemodules.MODIFY"),
  MANAGE_TABS_VIEW("system.portaloptions.managetabs.VIEW"),
  MANAGE_TABS_CREATE("system.portaloptions.managetabs.CREATE"),
  MANAGE_TABS_MODIFY("system.portaloptions.managetabs.MODIFY"),
  MANAGE_TAB_GROUPS_VIEW("system.portaloptions.managetabgroups.VIEW"),
  MANAGE_TAB_GROUPS_CREATE("system.portaloptions.managetabgroups.CREATE"),
  MANAGE_TAB_GROUPS_MODIFY("system.portaloptions.managetabgroups.MODIFY"),
  MANAGE_TAB_GROUPS_DELETE("system.portaloptions.managetabgroups.DELETE");

  /**
   * One delegate per constant, created once when the enum initialises and shared by every caller
   * that checks that permission.
   */
  private final EntitlementDelegate _delegate;

  private PortalEntitlement(String entitlementUid)
  {
    _delegate = new EntitlementDelegate(entitlementUid);
  }

  public boolean isEntitled()
  {
    return _delegate.isEntitled();
  }

  public void checkEntitlement()
  {
    _delegate.checkEntitlement();
  }

  public void checkEntitlement(String errMsg)
  {
    _delegate.checkEntitlement(errMsg);
  }

  public Entitlement getEntitlement()
  {
    return _delegate.getEntitlement();
  }

  public String getEntitlementUid()
  {
    return _delegate.getEntitlementUid();
  }
}
