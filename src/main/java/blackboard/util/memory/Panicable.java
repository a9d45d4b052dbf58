package blackboard.util.memory;

/**
 * Interface to mark some thing as a user of blackboard's PanicRoom system.
 * The PanicRoom system will call Panicable.cleanupOnLowMemory() when the
 * system gets low on memory.
 *
 */
public interface Panicable
{
  /**
   * This method is called by the Panic Room. It expects the current
   * Panicable to free up any memory that it is not REALLY using.
   */
  public void cleanupOnLowMemory();
}
