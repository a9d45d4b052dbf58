package blackboard.platform.batch;

public class BatchWarning
{
}
