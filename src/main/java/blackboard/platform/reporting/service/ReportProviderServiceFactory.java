package blackboard.platform.reporting.service;

import blackboard.platform.BbServiceManager;

/**
 * Gives the ReportProviderService started by the service manager.
 */
public class ReportProviderServiceFactory
{
  public static ReportProviderService getInstance()
  {
    // Looks the service up on every call; nothing is cached here.
    return (ReportProviderService) BbServiceManager.safeLookupService(ReportProviderService.class);
  }
}
