/*
 * Looks the QueuedTaskManager up in BbServiceManager on every call rather than caching it, then
 * casts the result.
 */
package blackboard.platform.queue;

import blackboard.platform.BbServiceManager;

/**
 * Returns the {@link QueuedTaskManager} core service.
 */
public class QueuedTaskManagerFactory
{
  public static QueuedTaskManager getInstance()
  {
    return (QueuedTaskManager) BbServiceManager.safeLookupService(QueuedTaskManager.class);
  }
}
