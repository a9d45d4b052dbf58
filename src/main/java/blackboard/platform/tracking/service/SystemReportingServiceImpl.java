package blackboard.platform.tracking.service;

/**
 * The single SystemReportingService of the application.
 */
public class SystemReportingServiceImpl implements SystemReportingService
{
}
