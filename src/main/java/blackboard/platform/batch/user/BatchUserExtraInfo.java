package blackboard.platform.batch.user;

public class BatchUserExtraInfo
{
}
