/*
 * Supplies GroupAttemptManager instances. getInstance returns one shared object, built when the
 * class loads and wrapped by TransactionInterfaceFactory. getInstanceNoTransaction builds a new
 * unwrapped implementation on each call.
 */
package blackboard.platform.gradebook2;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.gradebook2.impl.GroupAttemptManagerImpl;

/**
 * This factory is used for instantiating a GroupAttemptManager
 *
 */
public class GroupAttemptManagerFactory {
  private static final GroupAttemptManager INSTANCE = TransactionInterfaceFactory.getInstance(GroupAttemptManager.class,
      new GroupAttemptManagerImpl());

  public static GroupAttemptManager getInstance() {
    return INSTANCE;
  }

  /**
   * Each call creates a separate GroupAttemptManagerImpl that does not go through
   * TransactionInterfaceFactory.
   */
  public static GroupAttemptManager getInstanceNoTransaction() {
    return new GroupAttemptManagerImpl();
  }
  
}
