package blackboard.platform.reporting;

public class ReportDefinitionDisplayFilter
{
}
