package blackboard.platform.batch;

public class BatchException extends Exception
{
}
