/*
 * Builds one InteractiveActivityManager at class load by passing a new implementation through
 * TransactionInterfaceFactory. Every getInstance call returns that same object.
 */
package blackboard.platform.gradebook2;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.gradebook2.impl.InteractiveActivityManagerImpl;

public class InteractiveActivityManagerFactory {

  private static InteractiveActivityManager _manager = TransactionInterfaceFactory
      .getInstance(InteractiveActivityManager.class, new InteractiveActivityManagerImpl());

  public static InteractiveActivityManager getInstance() {
    return _manager;
  }

}
