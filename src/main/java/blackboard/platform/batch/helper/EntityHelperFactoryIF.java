package blackboard.platform.batch.helper;

public interface EntityHelperFactoryIF
{
}
