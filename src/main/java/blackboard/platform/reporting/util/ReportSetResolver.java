package blackboard.platform.reporting.util;

import blackboard.platform.reporting.ReportSet;
import blackboard.util.resolver.ResolverComponent;

/**
 * Resolves "@X@reportset.pk_string@X@" and "@X@reportset.name@X@" for the ReportSet in the current context.
 */
public class ReportSetResolver implements ResolverComponent
{
  private static final String[] KEYS = new String[] { "reportset" };

  private final ReportSet _object;

  public ReportSetResolver(ReportSet object)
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
