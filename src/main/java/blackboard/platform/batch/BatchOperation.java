package blackboard.platform.batch;

public class BatchOperation
{
}
