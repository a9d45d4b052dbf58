package blackboard.platform.tracking.service;

/**
 * The system tracking report service, reached through SystemReportingServiceFactory; no operation
 * of it is called in this tree.
 */
public interface SystemReportingService
{
}
