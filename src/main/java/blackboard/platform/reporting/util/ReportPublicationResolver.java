package blackboard.platform.reporting.util;

import blackboard.platform.reporting.ReportPublication;
import blackboard.util.resolver.ResolverComponent;

/**
 * Resolves "@X@reportpublication.pk_string@X@" and "@X@reportpublication.name@X@" for the ReportPublication in the current context.
 */
public class ReportPublicationResolver implements ResolverComponent
{
  private static final String[] KEYS = new String[] { "reportpublication" };

  private final ReportPublication _object;

  public ReportPublicationResolver(ReportPublication object)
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
    return null;
  }
}
