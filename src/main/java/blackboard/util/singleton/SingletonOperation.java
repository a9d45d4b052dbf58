package blackboard.util.singleton;

/**
 * Work that only one thread of all application servers may do at a time; the
 * {@link SingletonManager} runs it under the lock named by its lock id.
 */
public interface SingletonOperation
{
  /**
   * Names the lock and done files; operations with equal ids exclude each other.
   */
  String getLockId();

  void execute() throws Exception;

  /**
   * @return the time in ms between runs of a repeated operation; 0 if it is not repeated
   */
  default int getInterval()
  {
    return 0;
  }
}
