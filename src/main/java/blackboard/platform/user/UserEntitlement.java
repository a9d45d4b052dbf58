/*
 * Enumerates two user-administration entitlements, each holding an EntitlementDelegate built from
 * its uid string. Every IEntitlement method forwards to that delegate, so the constants add no
 * checks of their own.
 */
package blackboard.platform.user;

import blackboard.platform.security.Entitlement;
import blackboard.platform.security.IEntitlement;
import blackboard.platform.security.impl.EntitlementDelegate;

/**
 * Entitlements of user administration.
 */
public enum UserEntitlement implements IEntitlement
{
  SystemCreateUser("system.user.CREATE"),
  SystemUserPropertiesModify("system.user.properties.MODIFY");

  private final EntitlementDelegate _delegate;

  private UserEntitlement(String uid)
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
