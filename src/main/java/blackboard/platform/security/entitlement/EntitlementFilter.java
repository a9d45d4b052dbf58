/*
 * Declares a filter type over Entitlement items and the extension-point name associated with such
 * filters.
 */
package blackboard.platform.security.entitlement;

import blackboard.platform.security.Entitlement;
import blackboard.util.filter.ItemFilter;

/**
 * An interface for filters of entitlements.
 */
public interface EntitlementFilter extends ItemFilter<Entitlement>
{
  public static final String EXTENSION_POINT = "blackboard.platform.entitlementFilter";
}
