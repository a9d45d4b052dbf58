/*
 * Callback holding the work to run while the requested locks are held.
 */
package blackboard.platform.sharablelock;

public interface SharableLockWork
{
  void run();
}
