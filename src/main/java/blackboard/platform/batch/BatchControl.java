package blackboard.platform.batch;

public class BatchControl
{
}
