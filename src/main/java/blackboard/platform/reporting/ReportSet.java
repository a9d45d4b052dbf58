package blackboard.platform.reporting;

public class ReportSet
{
}
