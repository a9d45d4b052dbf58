package blackboard.platform.reporting.service;

import blackboard.platform.reporting.service.birt.BirtReportProvider;

/**
 * Gives the default report engine, the provider registered under the key "BIRT".
 */
public class ReportProviderFactory
{
  public static ReportProvider getInstance()
  {
    // Always asks for the BIRT key; a definition using another engine has to be looked up by its
    // own key through ReportProviderServiceFactory.
    return ReportProviderServiceFactory.getInstance().getProvider(BirtReportProvider.PROVIDER_KEY);
  }
}
