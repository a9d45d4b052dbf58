/*
 * Resolves report tokens. A non-null report answers "name" directly, and every other method falls
 * through to IdentifiableResolver under the "report" key.
 */
package blackboard.platform.reporting.util;

import blackboard.platform.reporting.Report;
import blackboard.util.resolver.IdentifiableResolver;

/**
 * Resolves "@X@report.pk_string@X@" and "@X@report.name@X@" for the Report in the current context.
 */
public class ReportResolver extends IdentifiableResolver
{
  private final Report _object;

  public ReportResolver(Report object)
  {
    super("report", object);
    _object = object;
  }

  @Override
  public String resolve(String method, String[] attributes)
  {
    // The method is matched without case; a null report sends even "name" to the superclass.
    return (_object != null && "name".equalsIgnoreCase(method)) ? _object.getName() : super.resolve(method, attributes);
  }
}
