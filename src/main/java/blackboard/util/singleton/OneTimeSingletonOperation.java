package blackboard.util.singleton;

/**
 * An operation that is done once only: after a successful run it is never run again.
 */
public interface OneTimeSingletonOperation extends SingletonOperation
{
}
