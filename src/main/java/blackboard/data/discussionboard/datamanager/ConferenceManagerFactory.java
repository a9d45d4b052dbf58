package blackboard.data.discussionboard.datamanager;

import blackboard.data.discussionboard.datamanager.impl.ConferenceManagerImpl;
import blackboard.db.TransactionInterfaceFactory;

public class ConferenceManagerFactory
{
  /**
   * Built once when the class loads. Calls go through the wrapper that TransactionInterfaceFactory
   * returns.
   */
  private static final ConferenceManagerEx _manager =
    TransactionInterfaceFactory.getInstance(ConferenceManagerEx.class, new ConferenceManagerImpl());

  /**
   * @return the shared conference manager
   */
  public static ConferenceManagerEx getInstance()
  {
    return _manager;
  }
}
