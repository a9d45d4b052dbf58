package blackboard.platform.batch.enroll;

import java.util.Set;

public interface BatchEnrollmentEventListener
{
  /**
   * Listeners are registered under this extension point id and found by
   * PostBatchEnrollMessageHandler.
   */
  final static String POST_BATCH_ENROLL_EXTENSION_POINT = "blackboard.platform.postBatchEnrollEventHandler";
  
  /**
   * Called when the enrollment of all users for all courses is completed.
   * It takes following params
   *    - a string set of course ids
   *    - the source name for whom batch enrollment is done
   * @param courseIds
   * @param sourceName
   * @throws Exception
   */
  void batchEnrollCompleted(Set<String> courseIds, String sourceName) throws Exception;
}
