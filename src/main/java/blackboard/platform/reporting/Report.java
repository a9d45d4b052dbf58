package blackboard.platform.reporting;

public class Report
{
}
