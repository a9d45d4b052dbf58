/*
 * Ties each notification permission to an entitlement uid string and answers every entitlement
 * check by passing the call to an EntitlementDelegate built from that uid, so the constants can be
 * used wherever an IEntitlement is expected.
 */
package blackboard.platform.nautilus;

import blackboard.platform.security.Entitlement;
import blackboard.platform.security.IEntitlement;
import blackboard.platform.security.impl.EntitlementDelegate;

public enum NautilusEntitlement implements IEntitlement
{
  /**
   * Entitlement for the instructor role.
   */
  ENTITLEMENT_FOR_INSTRUCTOR_ROLE("notifications.submissions.VIEW"),
  SETTINGS_ADMINISTRATION("system.notification.settings.MODIFY"),

  /**
   * Entitlement for the student role.
   */
  ENTITLEMENT_FOR_STUDENT_ROLE("notifications.VIEW");

  private final EntitlementDelegate _delegate;

  /**
   * Each constant builds its own delegate once, when the enum class is initialized.
   */
  private NautilusEntitlement(String uid)
  {
    _delegate = new EntitlementDelegate(uid);
  }

  @Override
  public boolean isEntitled()
  {
    return _delegate.isEntitled();
  }

  @Override
  public void checkEntitlement()
  {
    _delegate.checkEntitlement();
  }

  @Override
  public void checkEntitlement(String errMsg)
  {
    _delegate.checkEntitlement(errMsg);
  }

  @Override
  public Entitlement getEntitlement()
  {
    return _delegate.getEntitlement();
  }

  @Override
  public String getEntitlementUid()
  {
    return _delegate.getEntitlementUid();
  }

}
