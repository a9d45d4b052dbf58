package blackboard.platform.dataintegration.log;

public class AggregatingLogger
{
}
