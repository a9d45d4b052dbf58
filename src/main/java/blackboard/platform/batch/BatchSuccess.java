package blackboard.platform.batch;

public class BatchSuccess
{
}
