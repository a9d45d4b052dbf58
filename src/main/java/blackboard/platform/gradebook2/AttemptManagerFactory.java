/*
 * getInstance returns one shared AttemptManager built once at class load through
 * TransactionInterfaceFactory, while getInstanceNoTransaction builds a new AttemptManagerImpl on
 * every call.
 */
package blackboard.platform.gradebook2;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.gradebook2.impl.AttemptManagerImpl;

public final class AttemptManagerFactory
{
  private static final AttemptManager INSTANCE = TransactionInterfaceFactory.getInstance(AttemptManager.class, new AttemptManagerImpl());

  public static AttemptManager getInstance()
  {
    return INSTANCE;
  }

  public static AttemptManager getInstanceNoTransaction() {
    return new AttemptManagerImpl();
  }
}
