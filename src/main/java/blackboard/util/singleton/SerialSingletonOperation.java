package blackboard.util.singleton;

/**
 * An operation that must run even when another run holds the lock: it waits, checking the lock
 * every busy-wait interval, and runs after the other.
 */
public interface SerialSingletonOperation extends SingletonOperation
{
  String getOperationName();

  /**
   * @return ms to wait between two tries of the lock
   */
  long getBusyWaitInterval();
}
