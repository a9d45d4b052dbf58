package blackboard.platform.batch;

public class BatchError
{
}
