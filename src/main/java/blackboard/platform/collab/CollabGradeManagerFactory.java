/*
 * Supplies two shared CollabGradeManagerImpl instances, one wrapped by TransactionInterfaceFactory
 * and one plain, kept in a nested holder so neither is built until a getter first runs.
 */
package blackboard.platform.collab;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.collab.impl.CollabGradeManagerImpl;

public final class CollabGradeManagerFactory
{
  /**
   * Class initialization of this holder builds both instances together, whichever getter runs
   * first.
   */
  private static class CollabGradeManagerHolder
  {
    public static final CollabGradeManager MANAGER_TX = TransactionInterfaceFactory.getInstance(CollabGradeManager.class, new CollabGradeManagerImpl());
    public static final CollabGradeManager MANAGER = new CollabGradeManagerImpl();
  }

  /**
   * Gets the transactional collab grade manager.
   */
  public static CollabGradeManager getInstance()
  {
    return (CollabGradeManagerHolder.MANAGER_TX);
  }

  /**
   * Gets the collab grade manager without transaction handling.
   */
  public static CollabGradeManager getInstanceNoTransaction()
  {
    return (CollabGradeManagerHolder.MANAGER);
  }

}
