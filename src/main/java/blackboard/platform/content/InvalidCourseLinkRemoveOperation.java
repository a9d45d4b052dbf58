/*
 * A queued task that deletes self-referring course links and then course-link loops, passing null
 * as the course id to both persister calls. It reports how many of each were removed. execute sets
 * the task status to COMPLETE or COMPLETE_ERRORS and returns a pipe-separated string with the
 * bundle name, a message key and the two counts. During startup recovery the task is set back to
 * waiting.
 */
package blackboard.platform.content;

import blackboard.persist.content.LinkDbPersister;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.queue.BaseQueuedOperation;
import blackboard.platform.queue.QueuedTaskManager;
import blackboard.platform.queue.data.QueueTask;
import blackboard.util.BundleUtil;
import blackboard.util.ExceptionUtil;

/**
 * Queued operation that removes invalid (self-referring and looping) course links.
 */
public class InvalidCourseLinkRemoveOperation extends BaseQueuedOperation
{
  /*
   * (non-Javadoc)
   * 
   * @see
   * blackboard.platform.queue.QueuedOperation#recoverDuringStartup(blackboard.platform.queue.QueuedTaskManager
   * .InternalQueueTask)
   */
  @Override
  public void recoverDuringStartup(QueuedTaskManager.InternalQueueTask internalTask)
  {
    // A task found during startup is put back to waiting rather than left in its earlier state.
    changeStatusToWaiting(internalTask);
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.queue.QueuedOperation#execute()
   */
  @Override
  public String execute() throws InterruptedException
  {
    String resultBundleName = "remove.invalid.course.link.successfully";
    int selfReferCount = 0;
    int loopCount = 0;

    try
    {
      LinkDbPersister linkDbPersister = LinkDbPersister.Default.getInstance();
   
      // If this call throws, the loop deletion never runs and both counts stay 0; if only the
      // second call throws, the first count is kept.
      selfReferCount = linkDbPersister.deleteSelfReferringCourseLinksByCourseId(null);
      loopCount = linkDbPersister.deleteCourseLinkLoopsByCourseId(null);
      _status = QueueTask.Status.COMPLETE;
    }
    catch (Throwable e)
    {
      LogServiceFactory.getInstance().logError("An error occurred while removing invalid course links", e);
      ExceptionUtil.checkForThreadDeath(e);
      _status = QueueTask.Status.COMPLETE_ERRORS;
      resultBundleName = "remove.invalid.course.link.failed";
    }

    // For example, 3 self-referring links and 2 loops removed gives
    // content|remove.invalid.course.link.successfully|3,2.
    String results = "content|" + resultBundleName + "|" + selfReferCount + "," + loopCount;
    return results;
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.queue.QueuedOperation#getDisplayName()
   */
  @Override
  public String getDisplayName()
  {
    return BundleUtil.getMessage("content", "content.courselink.remove.invalid");
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.queue.QueuedOperation#getTypeCode()
   */
  @Override
  public String getTypeCode()
  {
    return "clean_courselink_loop";
  }
}
