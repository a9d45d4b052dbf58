package blackboard.platform.reporting.util;

public interface ReportSetResolver
{
}
