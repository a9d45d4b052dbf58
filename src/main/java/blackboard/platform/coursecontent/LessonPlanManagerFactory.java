package blackboard.platform.coursecontent;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.coursecontent.impl.LessonPlanManagerImpl;

/**
 * Holds one transaction-wrapped LessonPlanManager built when the class loads.
 */
public class LessonPlanManagerFactory
{
  /**
   * Try to use getInstance only below
   *
   * Static variable that holds the singleton instance
   */
  private static final LessonPlanManager _manager =  TransactionInterfaceFactory.getInstance(LessonPlanManager.class,
                                         new LessonPlanManagerImpl());

  /**
   * Use this method <br />
   *
   * @return the LessonPlanManager
   */
  public synchronized static LessonPlanManager getInstance()
  {
    // The field is final and set at class load, so the synchronized modifier adds locking without
    // changing the result.
    return _manager;
  }
}
