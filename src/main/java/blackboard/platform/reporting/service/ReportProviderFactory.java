package blackboard.platform.reporting.service;

public class ReportProviderFactory
{
}
