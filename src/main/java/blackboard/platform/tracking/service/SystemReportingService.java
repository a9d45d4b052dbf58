package blackboard.platform.tracking.service;

public interface SystemReportingService
{
}
