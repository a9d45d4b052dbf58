/*
 * Provides static helpers that resolve a forum id from a course id and a link reference id through
 * ForumDbLoader, and that check whether a user is a grader of that forum. Each checked
 * PersistenceException from the loader is rewrapped as PersistenceRuntimeException.
 */
package blackboard.persist.discussionboard;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.impl.JdbcQueryHelper;

public final class DiscussionBoardGradeCenterUtil
{
  private DiscussionBoardGradeCenterUtil()
  {
  }

  public static Id getForumId(Id courseId, String linkrefid)
    throws PersistenceRuntimeException
  {
    try
    {
      // Calls the loader method that accepts either a forum or a thread link reference.
      return ForumDbLoader.Default.getInstance().loadIdByForumOrThreadLinkRefId(courseId, linkrefid);
    } catch (PersistenceException e) {
      throw new PersistenceRuntimeException(e);
    }
  }

  public static Id getDirectForumId(Id courseId, String linkrefid)
    throws PersistenceRuntimeException
  {
    try
    {
      // Calls the forum-only loader method, passing null as its third argument.
      return ForumDbLoader.Default.getInstance().loadIdByForumLinkRefId(courseId, linkrefid, null);
    } catch (PersistenceException e) {
      throw new PersistenceRuntimeException(e);
    }
  }

  public static boolean isGrader(Id courseId, String linkrefid, Id userId)
  {
    Id forumId = getForumId(courseId, linkrefid);
    // A link reference that resolves to no forum gives false without querying.
    if (null != forumId) {
      // The user is bound to the first placeholder and the forum to the second, so the setId calls
      // below must keep this order.
      JdbcQueryHelper isGraderQuery = new JdbcQueryHelper("select pk1 from user_forum_settings where users_pk1=? and forummain_pk1=? and forum_role='Forum.GRADER' ");
      isGraderQuery.setId(1, userId);
      isGraderQuery.setId(2, forumId);
      try
      {
        isGraderQuery.executeQuery();
        // true when at least one settings row gives this user the 'Forum.GRADER' role on the
        // forum.
        return isGraderQuery.next();
      } finally {
        // Runs even when executeQuery throws, so the helper is always closed.
        isGraderQuery.close();
      }
    }
    return false;
  }
}
