package blackboard.platform.impl.services.task;

import blackboard.platform.BbServiceManager;

/**
 * Gives the task manager service of the running system.
 */
public class TaskManagerServiceFactory
{
  public static final TaskManagerService getInstance()
  {
    // Looks the service up on every call; nothing is cached here.
    return (TaskManagerService) BbServiceManager.safeLookupService( TaskManagerService.class );
  }
}
