package blackboard.platform.reporting.util;

import blackboard.platform.reporting.ReportPublication;
import blackboard.util.resolver.IdentifiableResolver;

/**
 * Resolves "@X@reportpublication.pk_string@X@" and "@X@reportpublication.name@X@" for the ReportPublication in the current context.
 */
public class ReportPublicationResolver extends IdentifiableResolver
{
  public ReportPublicationResolver(ReportPublication object)
  {
    // Unlike the other report resolvers, this class does not answer "name" itself. Every method
    // goes to IdentifiableResolver.
    super("reportpublication", object);
  }
}
