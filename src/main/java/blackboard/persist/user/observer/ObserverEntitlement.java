/*
 * Defines four observer permissions, each bound to an entitlement uid string. Every check or
 * lookup is forwarded to an EntitlementDelegate built from that uid.
 */
package blackboard.persist.user.observer;

import blackboard.platform.security.Entitlement;
import blackboard.platform.security.IEntitlement;
import blackboard.platform.security.impl.EntitlementDelegate;

/**
 * One use case of Observers is to see another user's information. These are entitlements which govern the
 * various use case scenarios.
 */
public enum ObserverEntitlement implements IEntitlement
{
  VIEW_OBSERVER_TOOLS("observer.tools.VIEW"), VIEW_OBSERVER_ASSOCIATIONS("observer.associations.VIEW"), DELETE_OBSERVER_ASSOCIATION(
      "system.observer_user.DELETE"), CREATE_OBSERVER_ASSOCIATION("system.observer_user.CREATE");

  /**
   * One delegate per constant, created once in the constructor and never reassigned.
   */
  private final EntitlementDelegate _delegate;

  /**
   * The uid passed here is the only per-constant data; every method below forwards to the delegate
   * built from it.
   */
  private ObserverEntitlement(String uid)
  {
    _delegate = new EntitlementDelegate(uid);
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
