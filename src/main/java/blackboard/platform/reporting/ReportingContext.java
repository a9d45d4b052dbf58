package blackboard.platform.reporting;

public class ReportingContext
{
}
