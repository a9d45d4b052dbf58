package blackboard.data.discussionboard;

import blackboard.data.discussionboard.datamanager.DiscussionBoardGradeManagerExFactory;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.discussionboard.ConferenceDbLoader;
import blackboard.persist.discussionboard.ForumDbLoader;

import java.util.List;

/**
 * Grade Center items of the forums of a course group's discussion board.
 */
public class GroupDiscussionBoardGradableItemUtils
{
  private GroupDiscussionBoardGradableItemUtils()
  {
  }

  /**
   * @return true if a forum of the group's discussion board is graded
   */
  public static boolean hasGradableItem( Id courseId, Id groupId )
  {
    try
    {
      // Checked load failures are rethrown unchecked, so callers need no throws clause.
      return !ForumDbLoader.Default.getInstance().loadGradableForumsByGroupId( courseId, groupId ).isEmpty();
    }
    catch ( PersistenceException e )
    {
      throw new PersistenceRuntimeException( e );
    }
  }

  /**
   * Removes the Grade Center items of the group's graded forums when the group goes and its
   * discussion board columns are to go with it.
   */
  public static void deleteGradableItems( Id groupId, boolean isDelete )
  {
    // When the group's columns are to stay, nothing is loaded or removed.
    if ( !isDelete )
    {
      return;
    }
    try
    {
      // The course id comes from the group's conference.
      Id courseId = ConferenceDbLoader.Default.getInstance().loadByGroupId( groupId ).getCourseId();
      List<Forum> forums = ForumDbLoader.Default.getInstance().loadGradableForumsByGroupId( courseId, groupId );
      for ( Forum forum : forums )
      {
        // Items are removed one forum at a time, each by its forum id.
        DiscussionBoardGradeManagerExFactory.getInstance().deleteGradableItemByForumId( forum.getId() );
      }
    }
    catch ( PersistenceException e )
    {
      throw new PersistenceRuntimeException( e );
    }
  }
}
