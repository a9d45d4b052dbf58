/*
 * Wraps a single entitlement uid and answers each IEntitlement call by passing that uid to
 * SecurityUtil, so its only state, and all it serializes, is that string.
 */
package blackboard.platform.security.impl;

import blackboard.platform.security.Entitlement;
import blackboard.platform.security.IEntitlement;
import blackboard.platform.security.SecurityUtil;

import java.io.Serializable;

/**
 * a concrete implementation of IEntitlement.
 * 
 */
public class EntitlementDelegate implements IEntitlement, Serializable
{
  private static final long serialVersionUID = 3070460642887196623L;
  private final String _uid;

  public EntitlementDelegate(String uid)
  {
    _uid = uid;
  }

  public boolean isEntitled()
  {
    return SecurityUtil.userHasEntitlement(_uid);
  }

  public void checkEntitlement()
  {
    SecurityUtil.checkEntitlement(_uid);
  }

  public void checkEntitlement(String errMsg)
  {
    SecurityUtil.checkEntitlement(_uid, errMsg);
  }

  /**
   * A new Entitlement is built from the uid on every call.
   */
  public Entitlement getEntitlement()
  {
    return new Entitlement(_uid);
  }

  public String getEntitlementUid()
  {
    return _uid;
  }
}
