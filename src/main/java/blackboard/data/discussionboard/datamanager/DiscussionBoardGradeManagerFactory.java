/*
 * Holds one transaction-wrapped DiscussionBoardGradeManager built at class load and returns it on
 * every call. DiscussionBoardManager.getDiscussionBoardGradeManager hands out this same instance.
 */
package blackboard.data.discussionboard.datamanager;

import blackboard.data.discussionboard.datamanager.impl.DiscussionBoardGradeManagerImpl;
import blackboard.db.TransactionInterfaceFactory;

/**
 * Creates the DiscussionBoardGradeManager.
 */
public class DiscussionBoardGradeManagerFactory
{
  private static final DiscussionBoardGradeManager _instance = 
      TransactionInterfaceFactory.getInstance(DiscussionBoardGradeManager.class, new DiscussionBoardGradeManagerImpl());

  /**
   * @return An instance of the DiscussionBoardGradeManager.
   */
  public static DiscussionBoardGradeManager getInstance()
  {
    return _instance;
  }
}
