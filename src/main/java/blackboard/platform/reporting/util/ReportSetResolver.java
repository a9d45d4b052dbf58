/*
 * Resolves report set tokens. "name" comes from the set when it is present, and all other methods,
 * or a null set, go to IdentifiableResolver as "reportset".
 */
package blackboard.platform.reporting.util;

import blackboard.platform.reporting.ReportSet;
import blackboard.util.resolver.IdentifiableResolver;

/**
 * Resolves "@X@reportset.pk_string@X@" and "@X@reportset.name@X@" for the ReportSet in the current context.
 */
public class ReportSetResolver extends IdentifiableResolver
{
  private final ReportSet _object;

  public ReportSetResolver(ReportSet object)
  {
    super("reportset", object);
    _object = object;
  }

  @Override
  public String resolve(String method, String[] attributes)
  {
    // Same case-insensitive "name" check as the other report resolvers.
    return (_object != null && "name".equalsIgnoreCase(method)) ? _object.getName() : super.resolve(method, attributes);
  }
}
