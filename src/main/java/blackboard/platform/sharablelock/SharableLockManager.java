/*
 * Declares the operations that run a unit of work only after seizing shared or exclusive locks on
 * one or more named resources, with the boolean result reporting whether the work ran.
 */
package blackboard.platform.sharablelock;

public interface SharableLockManager
{
  public boolean performSharedLockWork(String resourceName, int allowedTimeoutInSeconds, SharableLockWork work);
  public boolean performSharedLockWork(int allowedTimeoutInSeconds, SharableLockWork work, String...resourceNames);
  
  public boolean performExclusiveLockWork(int allowedTimeoutInSeconds, SharableLockWork work, String...resourceNames);
  public boolean performExclusiveLockWork(String resourceName, int allowedTimeoutInSeconds, SharableLockWork work);
}
