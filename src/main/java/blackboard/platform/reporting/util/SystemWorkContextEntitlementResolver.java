/*
 * Resolves the entitlement context for a work context. The constructors only pass their arguments
 * to the parent, and getEntitlementContext gives "system" when there is no work context info.
 */
package blackboard.platform.reporting.util;

import blackboard.persist.Id;
import blackboard.platform.workctx.WorkContextInfo;
import blackboard.platform.workctx.util.WorkContextEntitlementResolver;

public class SystemWorkContextEntitlementResolver extends WorkContextEntitlementResolver {

  public SystemWorkContextEntitlementResolver(Id workContextId)
  {
    super(workContextId);
  }

  public SystemWorkContextEntitlementResolver(Id contextId, boolean workContextAware)
  {
    super(contextId, workContextAware);
  }

  @Override
  protected String getEntitlementContext(WorkContextInfo info)
  {
    String entitlementContext = null;
    // Any non-null info leaves the context null, whatever the info holds.
    if (info == null)
    {
      entitlementContext = "system";
    }

    return entitlementContext;
  }
}
