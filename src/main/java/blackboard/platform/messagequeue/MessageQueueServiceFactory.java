package blackboard.platform.messagequeue;

import blackboard.platform.BbServiceManager;
import blackboard.platform.api.PublicAPI;

/**
 * Retrieves instances of the Message Queue service.
 *
 */
@PublicAPI
public class MessageQueueServiceFactory
{
  /**
   * Returns the Message Queue service.
   * 
   * @return Message Queue service instance
   */
  public static MessageQueueService getInstance() {
    // Looks the service up through the service manager on every call; nothing is cached here.
    return (MessageQueueService)BbServiceManager.safeLookupService(MessageQueueService.class);
  }
}
