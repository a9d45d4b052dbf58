/*
 * Holds one ObserverManager, created at class load by passing a new ObserverManagerImpl to
 * TransactionInterfaceFactory; getInstance returns that same object every time.
 */
package blackboard.persist.user.observer;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.persist.user.observer.impl.ObserverManagerImpl;

public class ObserverManagerFactory
{
  private static final ObserverManager INSTANCE = TransactionInterfaceFactory.getInstance(ObserverManager.class,
                                                                                        new ObserverManagerImpl());

  public static ObserverManager getInstance()
  {
    return INSTANCE;
  }
}
