/*
 * Builds one DiscussionBoardGradeManagerEx when the class loads by wrapping a new
 * DiscussionBoardGradeManagerImpl with TransactionInterfaceFactory. It returns that same instance
 * on every call.
 */
package blackboard.data.discussionboard.datamanager;

import blackboard.data.discussionboard.datamanager.impl.DiscussionBoardGradeManagerImpl;
import blackboard.db.TransactionInterfaceFactory;

public class DiscussionBoardGradeManagerExFactory
{

  /**
   * This Impl is separate from the one held by DiscussionBoardGradeManagerFactory, so the two
   * factories share no state.
   */
  private static final DiscussionBoardGradeManagerEx _instance = TransactionInterfaceFactory.getInstance(
      DiscussionBoardGradeManagerEx.class, new DiscussionBoardGradeManagerImpl());

  /**
   * @return An instance of the DiscussionBoardGradeManagerEx.
   */
  public static DiscussionBoardGradeManagerEx getInstance()
  {
    return _instance;
  }
}
