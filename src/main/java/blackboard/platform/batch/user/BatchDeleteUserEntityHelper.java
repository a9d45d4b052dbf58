package blackboard.platform.batch.user;

public interface BatchDeleteUserEntityHelper
{
}
