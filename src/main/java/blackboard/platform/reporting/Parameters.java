package blackboard.platform.reporting;

public class Parameters
{
}
