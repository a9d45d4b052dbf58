package blackboard.platform.tracking.service;

public class SystemReportingServiceImpl
{
}
