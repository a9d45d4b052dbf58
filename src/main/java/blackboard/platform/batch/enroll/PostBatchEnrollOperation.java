package blackboard.platform.batch.enroll;

import blackboard.platform.queue.BaseQueuedOperation;
import blackboard.platform.queue.data.QueueTask;
import blackboard.util.BundleUtil;
import blackboard.util.ObjectSerializer;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * PostBatchEnrollOperation will be responsible for the execution after batch operation is completed.
 */
@Deprecated
public class PostBatchEnrollOperation 
extends BaseQueuedOperation
{
  private static final String IS_COMMAND_LINE_ARG = "is.command.line";
  
  private static final String COURSE_IDS = "course.ids";

  /**
   * This type code identifies the queued task type, so stored tasks depend on it staying
   * unchanged.
   */
  private static final String TYPE_CODE = "B";

  /**
   * Constructor
   */
  public PostBatchEnrollOperation()
  {
    super();
    // By default set this to complete until the operation itself changes it
    _status = QueueTask.Status.COMPLETE;
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.queue.BaseQueuedOperation#getTypeCode()
   */
  @Override
  public String getTypeCode()
  {
    return TYPE_CODE;
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.queue.BaseQueuedOperation#getDisplayName()
   */
  @Override
  public String getDisplayName()
  {
    return BundleUtil.getMessage("batch_tools", "post.enroll.users.title");
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.queue.BaseQueuedOperation#execute()
   */
  @Override
  public String execute()
  {
    String results = "post.enroll.users.msg.post.operation.successful";
    
    Map<String, ?> argMap = getArguments(_task.getArguments());
    
    boolean isCommandLineRequest = Boolean.parseBoolean((String)argMap.get(IS_COMMAND_LINE_ARG));
    
    // This is null when the arguments failed to deserialize; submit then returns without posting.
    Set<String> courseIdSet = (Set<String>)argMap.get(COURSE_IDS);
    
    PostBatchEnrollMessageHandler.submit(courseIdSet, isCommandLineRequest);
    
    // Get and return results
    return "batch_tools|" + results;
  }

  /**
   * Returns the arguments in a map 
   * @param args
   * @return
   */
  private Map<String, ?> getArguments(String args)
  {
    Map<String, ?> argMap = null;
    try
    {
      argMap = (Map)ObjectSerializer.deSerializeObject(args);
    }
    catch(Exception e)
    {
      // Unreadable arguments fall back to an empty map, so execute does not throw and sends no
      // message.
      argMap = new HashMap<String, String>();
    }
    
    return argMap;
  }
  /* (non-Javadoc)
   * @see blackboard.platform.queue.QueuedOperation#isDeleteTaskImmediately()
   */
  @Override
  public boolean isDeleteTaskImmediately()
  {
    return true;
  }
}
