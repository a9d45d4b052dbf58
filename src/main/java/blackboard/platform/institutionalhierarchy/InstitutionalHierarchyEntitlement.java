/*
 * Defines fifteen entitlements, a view, create and delete entry for each of five association kinds
 * (course, organization, user, tab, module), each backed by a delegate built from its uid string.
 * Plain checks go straight to the delegate. The node-scoped isEntitled first tries the ordinary
 * grant and only then asks the node admin manager which entitlements the current user's admin
 * roles give on that node.
 */
package blackboard.platform.institutionalhierarchy;

import blackboard.persist.Id;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.institutionalhierarchy.service.NodeManagerExFactory;
import blackboard.platform.security.Entitlement;
import blackboard.platform.security.EntitlementList;
import blackboard.platform.security.IEntitlement;
import blackboard.platform.security.impl.EntitlementDelegate;

/**
 * Entitlements to view, add and remove the associations of a node; held system-wide or as an
 * administrator of the node.
 */
public enum InstitutionalHierarchyEntitlement implements IEntitlement
{
  NodeCourseAssociationView("system.node.course.association.VIEW"),
  NodeCourseAssociationCreate("system.node.course.association.CREATE"),
  NodeCourseAssociationDelete("system.node.course.association.DELETE"),
  NodeOrgAssociationView("system.node.org.association.VIEW"),
  NodeOrgAssociationCreate("system.node.org.association.CREATE"),
  NodeOrgAssociationDelete("system.node.org.association.DELETE"),
  NodeUserAssociationView("system.node.user.association.VIEW"),
  NodeUserAssociationCreate("system.node.user.association.CREATE"),
  NodeUserAssociationDelete("system.node.user.association.DELETE"),
  NodeTabAssociationView("system.node.tab.association.VIEW"),
  NodeTabAssociationCreate("system.node.tab.association.CREATE"),
  NodeTabAssociationDelete("system.node.tab.association.DELETE"),
  NodeModuleAssociationView("system.node.module.association.VIEW"),
  NodeModuleAssociationCreate("system.node.module.association.CREATE"),
  NodeModuleAssociationDelete("system.node.module.association.DELETE");

  private final EntitlementDelegate _delegate;

  /**
   * Each constant gets its own delegate, so every instance method below acts on that constant's
   * uid alone.
   */
  private InstitutionalHierarchyEntitlement(String uid)
  {
    _delegate = new EntitlementDelegate(uid);
  }

  public boolean isEntitled()
  {
    return _delegate.isEntitled();
  }

  /**
   * @return true if the current user holds the entitlement system-wide or as an administrator of
   *         the node
   */
  public boolean isEntitled(Id nodeId)
  {
    // A grant held without regard to any node settles it at once, with no node lookup.
    if (isEntitled())
    {
      return true;
    }
    try
    {
      // Starts empty and is filled by the node admin manager with what the user's admin roles on
      // this node award; it is then tested for this constant's entitlement only.
      EntitlementList awarded = new EntitlementList();
      Id userId = ContextManagerFactory.getInstance().getContext().getUserId();
      NodeManagerExFactory.getNodeAdminManager().addUserNodeAdminEntitlements(userId, nodeId, awarded);
      return awarded.has(getEntitlement());
    }
    catch (Exception e)
    {
      // Any exception from the lookup is logged and counted as not entitled, so callers get false
      // instead of an exception.
      LogServiceFactory.getInstance().logError("Could not check node entitlements", e);
      return false;
    }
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
