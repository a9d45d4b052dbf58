package blackboard.platform.reporting;

public class BundledReportDefinition
{
}
