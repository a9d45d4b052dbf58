package blackboard.platform.reporting.service;

import blackboard.platform.CorePlatformService;
import blackboard.platform.reporting.ReportingException;
import blackboard.platform.reporting.service.impl.PluggableReportProvider;

/**
 * Service giving the report providers registered at the extension point
 * "blackboard.platform.pluggableReportProvider".
 */
public interface ReportProviderService extends CorePlatformService
{
  /**
   * The key is the one a definition gives from getProvider(); the BIRT engine's is
   * BirtReportProvider.PROVIDER_KEY.
   */
  public PluggableReportProvider getProvider(String providerKey) throws ReportingException;
}
