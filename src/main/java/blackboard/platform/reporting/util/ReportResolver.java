package blackboard.platform.reporting.util;

import blackboard.platform.reporting.Report;
import blackboard.util.resolver.ResolverComponent;

/**
 * Resolves "@X@report.pk_string@X@" and "@X@report.name@X@" for the Report in the current context.
 */
public class ReportResolver implements ResolverComponent
{
  private static final String[] KEYS = new String[] { "report" };

  private final Report _object;

  public ReportResolver(Report object)
  {
    _object = object;
  }

  @Override
  public String[] getKeys()
  {
    return KEYS;
  }

  @Override
  public String resolve(String method, String[] attributes)
  {
    if (_object == null)
    {
      return null;
    }
    if ("pk_string".equalsIgnoreCase(method))
    {
      return _object.getId().toExternalString();
    }
    return "name".equalsIgnoreCase(method) ? _object.getName() : null;
  }
}
