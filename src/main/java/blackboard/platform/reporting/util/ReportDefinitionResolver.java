package blackboard.platform.reporting.util;

import blackboard.platform.reporting.ReportDefinition;
import blackboard.util.resolver.ResolverComponent;

/**
 * Resolves "@X@reportdef.pk_string@X@" and "@X@reportdef.name@X@" for the ReportDefinition in the current context.
 */
public class ReportDefinitionResolver implements ResolverComponent
{
  private static final String[] KEYS = new String[] { "reportdef" };

  private final ReportDefinition _object;

  public ReportDefinitionResolver(ReportDefinition object)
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
