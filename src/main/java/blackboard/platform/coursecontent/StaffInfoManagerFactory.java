package blackboard.platform.coursecontent;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.coursecontent.impl.StaffInfoManagerImpl;

/**
 * Holds one transaction-wrapped StaffInfoManager built when the class loads.
 */
public class StaffInfoManagerFactory
{
  /**
   * Try to use getInstance only below
   *
   * Static variable that holds the singleton instance
   */
  private static final StaffInfoManager _manager =  TransactionInterfaceFactory.getInstance(StaffInfoManager.class,
                                                                                                       new StaffInfoManagerImpl());

  /**
   * Use this method <br />
   *
   * @return the StaffInfoManager
   */
  public synchronized static StaffInfoManager getInstance()
  {
    // The field is final and set at class load, so the synchronized modifier adds locking without
    // changing the result.
    return _manager;
  }
}
