/*
 * Finds the discussion object behind a gradebook item, identified by course id and link id.
 * loadGradedForum goes through the forum registry entry keyed "FORUM_GRADE_HANDLE" and then loads
 * that forum, while loadGradedThread asks the message loader for a thread by link reference. Both
 * return null rather than throwing when nothing is found or loading fails.
 */
package blackboard.platform.discussionboard;

import blackboard.data.discussionboard.Forum;
import blackboard.data.discussionboard.Message;
import blackboard.data.registry.ForumRegistryEntry;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.discussionboard.ForumDbLoader;
import blackboard.persist.discussionboard.MessageDbLoader;
import blackboard.persist.registry.ForumRegistryEntryDbLoader;
import blackboard.platform.gradebook2.ScoreProviderTool;
import blackboard.platform.log.LogServiceFactory;

public class DiscussionGradeHelper
{
  /**
   * Only static helpers, so instances are never needed.
   */
  private DiscussionGradeHelper()
  {
    //utility class
  }
  
  /**
   * Load up the forum graded through the given gradable item.
   * 
   * @param gradableItem
   * @return the graded forum, or null if none was found
   */
  public static Forum loadGradedForum(ScoreProviderTool.GradableItemInfo gradableItem)
  {
    Id courseId = gradableItem.getCourseId();
    String linkId = gradableItem.getLinkId();

    Forum forum = null;
    try
    {
      ForumRegistryEntry fre = ForumRegistryEntryDbLoader.Default.getInstance()
        .loadByLinkRefIdAndKey("FORUM_GRADE_HANDLE", courseId, linkId);
      // No registry entry means this item grades no forum.
      if (fre == null)
      {
        return null;
      }
      forum = ForumDbLoader.Default.getInstance().loadById(fre.getForumId());

    }
    catch (PersistenceException pe)
    {
      // The error is logged and forum stays null, so callers see a failure the same way as not
      // found.
      LogServiceFactory.getInstance().logError(
        "Error loading forum for linkId: [" + linkId + "] and course id: [" + courseId.toExternalString() + "].", pe);
    }

    return forum;
  }
  
  public static Message loadGradedThread(ScoreProviderTool.GradableItemInfo gradableItem)
  {
    Message message = null;
    try {
      // Every exception is swallowed, so a null result means either no graded thread or a failed
      // load.
      message = MessageDbLoader.Default.getInstance().loadThreadByLinkRefId(gradableItem.getCourseId(), gradableItem.getLinkId());
    } catch (Exception e) {}
      
    return message;
  }
}
