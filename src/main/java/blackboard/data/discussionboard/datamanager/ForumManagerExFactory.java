/*
 * Keeps a single ForumManagerEx, wrapped by TransactionInterfaceFactory at class load.
 * DiscussionBoardManager.getForumManager, by contrast, builds a new plain ForumManagerImpl on each
 * call.
 */
package blackboard.data.discussionboard.datamanager;

import blackboard.data.discussionboard.datamanager.impl.ForumManagerImpl;
import blackboard.db.TransactionInterfaceFactory;

public class ForumManagerExFactory 
{
  protected static final ForumManagerEx _manager = 
    TransactionInterfaceFactory.getInstance(ForumManagerEx.class, new ForumManagerImpl());

  /**
   * @return instance of ForumManagerEx
   */
  public static ForumManagerEx getInstance()
  {
    return _manager; 
  }

}
