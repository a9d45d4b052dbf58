package blackboard.data.discussionboard.datamanager;

import blackboard.data.discussionboard.datamanager.impl.ConferenceManagerImpl;
import blackboard.data.discussionboard.datamanager.impl.ForumManagerImpl;
import blackboard.data.discussionboard.datamanager.impl.MessageManagerImpl;
import blackboard.data.discussionboard.datamanager.impl.UserForumSettingsManagerImpl;
import blackboard.data.discussionboard.datamanager.impl.UserMsgStateManagerImpl;
import blackboard.platform.api.PublicAPI;
import blackboard.util.lang.Prerelease;

/**
 * Creates instances of the discussion board managers.
 */
@PublicAPI
@Prerelease
public class DiscussionBoardManager
{
	/**
	 * 
	 * @return An instance of the ForumManager.
	 */
	public static ForumManager getForumManager()
	{
		// Each call returns a new instance, and so do the other getters here except
		// getDiscussionBoardGradeManager.
		return new ForumManagerImpl();
	}
	
	/**
	 * @return An instance of the ConferenceManger.
	 */
	public static ConferenceManager getConferenceManager()
	{
		return new ConferenceManagerImpl();
	}
	
	/**
	 * 
	 * @return An instance of the UserForumSettingsManager.
	 */
	public static UserForumSettingsManager getUserForumSettingsManager()
	{
		return new UserForumSettingsManagerImpl();
	}
  
  /**
   * @return An instance of the MessageManager.
   */
  public static MessageManager getMessageManager()
  {
    return new MessageManagerImpl();
  }

  /**
   * @return An instance of the DiscussionBoardGradeManager.
   */
  public static DiscussionBoardGradeManager getDiscussionBoardGradeManager()
  {
      // Unlike the other getters, this returns the shared instance held by
      // DiscussionBoardGradeManagerFactory rather than creating a new one on each call.
      return DiscussionBoardGradeManagerFactory.getInstance();
  }

  /**
   * @return An instance of the UserMsgStateManager.
   */
  public static UserMsgStateManager getUserMsgStateManager()
  {
      return new UserMsgStateManagerImpl();
  }
}
