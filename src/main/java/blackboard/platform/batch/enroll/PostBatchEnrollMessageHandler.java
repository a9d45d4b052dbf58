/*
 * Carries the set of enrolled course ids across the "bb-post-batch-enroll" message queue and fans
 * it out to listeners. submit serializes the ids together with a localized source name into a
 * message, and onMessage deserializes them and calls each registered BatchEnrollmentEventListener
 * extension. Failures in submit and in each listener are logged rather than thrown.
 */
package blackboard.platform.batch.enroll;

import blackboard.persist.PersistenceException;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.messagequeue.AbstractMessageQueueHandler;
import blackboard.platform.messagequeue.MessageQueueMessage;
import blackboard.util.BundleUtil;
import blackboard.util.ObjectSerializer;

import java.util.Collection;
import java.util.Set;

public class PostBatchEnrollMessageHandler extends AbstractMessageQueueHandler {
  
  private static final String PARAM_SOURCE_NAME = "source.name";
  private static final String PARAM_COURSE_IDS = "course.ids";
  
  public PostBatchEnrollMessageHandler() {
    super("bb-post-batch-enroll", true);
  }
  
  /**
   * Post the message to the message queue
   * @param courseIds
   * @param isCommandLine
   */
  public static void submit(Set<String> courseIds, boolean isCommandLine) {
    // A null or empty set sends no message.
    if (null == courseIds || courseIds.isEmpty()) {
      return;
    }

    try {

      MessageQueueMessage msg = createMessage(courseIds, isCommandLine);
      PostBatchEnrollMessageHandler handler = new PostBatchEnrollMessageHandler();
      // A handler instance is created only to reach its message queue.
      handler.getMessageQueue().sendMessage(msg);

    } catch (Exception e) {
      LogServiceFactory.getInstance().logError(
          "Failed to post Batch Enrollment event for courseIds: " + courseIds, e);
    }
  }
  
  private static MessageQueueMessage createMessage(
      Set<String> courseIds, boolean isCommandLine) throws PersistenceException  {
    
    String sourceName;
    // The snapshot title is used for command-line runs and the batch tools title otherwise.
    if(isCommandLine){
      sourceName = BundleUtil.getMessage("snapshot", "snapshot.enrollment.title"); 
    } else {
      sourceName = BundleUtil.getMessage("batch_tools", "batch.enrollment.title"); 
    }
    
    MessageQueueMessage msg =  new MessageQueueMessage();
    msg.set(PARAM_SOURCE_NAME, sourceName);
    // The set is stored as a serialized string, and onMessage deserializes it with the same
    // serializer and casts it back to Set<String>.
    msg.set(PARAM_COURSE_IDS, ObjectSerializer.serializeObject(courseIds));
    
    return msg;
  }

  @Override
  public void onMessage(MessageQueueMessage message) throws Exception {

    String sourceName = (String) message.get(PARAM_SOURCE_NAME);
    String courseIdsStr = (String) message.get(PARAM_COURSE_IDS); 
    @SuppressWarnings("unchecked")
    Set<String> courseIdSet = (Set<String>) ObjectSerializer.deSerializeObject(courseIdsStr);
    
    Collection<BatchEnrollmentEventListener> listeners = 
        ExtensionRegistryFactory.getInstance().getExtensions(BatchEnrollmentEventListener.POST_BATCH_ENROLL_EXTENSION_POINT);
    
    for (BatchEnrollmentEventListener listener: listeners) {
      // Each listener runs in its own try, so one failure does not stop the rest.
      try {
        listener.batchEnrollCompleted(courseIdSet, sourceName);
      } catch (Exception e) {
        LogServiceFactory.getInstance().logError(
            "Error processing Batch Enrollment event handler:" + listener.getClass().getName(), e);
      }
    }
  }

}
