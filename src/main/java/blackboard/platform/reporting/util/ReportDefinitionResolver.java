/*
 * Resolves report definition tokens. The "name" method is answered from the definition itself; any
 * other method, or any method when the definition is null, goes to IdentifiableResolver under the
 * "reportdef" key.
 */
package blackboard.platform.reporting.util;

import blackboard.platform.reporting.ReportDefinition;
import blackboard.util.resolver.IdentifiableResolver;

/**
 * Resolves "@X@reportdef.pk_string@X@" and "@X@reportdef.name@X@" for the ReportDefinition in the current context.
 */
public class ReportDefinitionResolver extends IdentifiableResolver
{
  private final ReportDefinition _object;

  public ReportDefinitionResolver(ReportDefinition object)
  {
    super("reportdef", object);
    _object = object;
  }

  @Override
  public String resolve(String method, String[] attributes)
  {
    // The method is matched without case, so "NAME" also returns the definition's name.
    return (_object != null && "name".equalsIgnoreCase(method)) ? _object.getName() : super.resolve(method, attributes);
  }
}
