package blackboard.platform.course;

import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.security.Entitlement;
import blackboard.platform.security.IEntitlement;
import blackboard.platform.security.impl.EntitlementDelegate;

/**
 * Security items:
 *
 * PLEASE DO NOT ADD A SEPARATE ITEM THAT PROVIDES SOLELY A SUPERSET OF EXISTING
 * ITEMS. IF YOU NEED TO OVERLAP EXISTING ITEMS SIMPLY DO: if ENTITLEMENT1 or
 * ENTITLEMENT2 or ENTITLEMENT3
 */
public enum CourseGroupEntitlement implements IEntitlement
{
  MODIFY_GROUP("course.groups.MODIFY"),
  VIEW_GROUP("course.groups.VIEW"),
  CREATE_GROUP("course.groups.CREATE"),
  DELETE_GROUP("course.groups.DELETE"),
  /**
   * Same uid as CourseEntitlement.MODIFY_COURSE, so this checks the same permission through the
   * group enum.
   */
  MODIFY_COURSE("course.MODIFY"),
  
  /**
   * Shares "course.groups.MODIFY" with MODIFY_GROUP, so both always give the same answer.
   */
  MODIFY_GROUP_MODULE_PAGE("course.groups.MODIFY");

  
  private final EntitlementDelegate _delegate;
  
  private CourseGroupEntitlement(String uid)
  {
    _delegate = new EntitlementDelegate(uid);
  }
  
  /**
   * True only when the current context carries a group membership, meaning the request runs inside
   * a group.
   */
  public static boolean isGroupMember()
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();
    return ctx.getGroupMembership() != null;
  }
  
  public boolean isEntitled() {
    return _delegate.isEntitled();
  }

  public void checkEntitlement() {
      _delegate.checkEntitlement();
  }

  public void checkEntitlement(String errMsg)
  {
    _delegate.checkEntitlement(errMsg);
  }

  public Entitlement getEntitlement() {
    return _delegate.getEntitlement();
  }

  public String getEntitlementUid()
  {
    return _delegate.getEntitlementUid(); 
  }
}
