package blackboard.platform.batch;

public class BatchOptions
{
}
