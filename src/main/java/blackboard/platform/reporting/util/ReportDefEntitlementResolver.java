package blackboard.platform.reporting.util;

import blackboard.platform.reporting.ReportType;
import blackboard.platform.reporting.ReportingContext;
import blackboard.platform.reporting.SystemReportType;
import blackboard.util.resolver.ResolverComponent;

/**
 * Resolves "@X@reportDefEntitlement.context@X@" to the entitlement context of the report type in
 * the current context: "system" for system reports (or no type), "course" for the others.
 */
public class ReportDefEntitlementResolver implements ResolverComponent
{
  private static final String[] KEYS = new String[] { "reportDefEntitlement" };

  @Override
  public String[] getKeys()
  {
    return KEYS;
  }

  @Override
  public String resolve(String method, String[] attributes)
  {
    // Only "context" is handled, in any case. Every other method resolves to null.
    if (!"context".equalsIgnoreCase(method))
    {
      return null;
    }
    ReportType type = ReportingContext.getInstance().getReportType();
    // No type, the plain system type and SystemStats all give "system". Every other type gives
    // "course", including the other SystemReportType values.
    boolean system = type == null || ReportType.SYSTEM.equals(type) || SystemReportType.SystemStats.equals(type);
    return system ? "system" : "course";
  }
}
