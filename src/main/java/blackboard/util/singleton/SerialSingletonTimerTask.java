package blackboard.util.singleton;

/**
 * A singleton task whose runs wait for each other instead of being skipped.
 */
public abstract class SerialSingletonTimerTask extends SingletonTimerTask implements SerialSingletonOperation
{
  protected SerialSingletonTimerTask( String lockId )
  {
    // The id is used as given, so one lock serves all servers sharing the lock file.
    super( lockId );
  }
}
