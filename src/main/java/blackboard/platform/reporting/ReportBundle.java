package blackboard.platform.reporting;

public class ReportBundle
{
}
