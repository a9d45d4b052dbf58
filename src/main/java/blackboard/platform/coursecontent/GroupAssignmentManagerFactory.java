package blackboard.platform.coursecontent;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.coursecontent.impl.GroupAssignmentManagerImpl;

/**
 * Holds one transaction-wrapped GroupAssignmentManager built when the class loads.
 */
public final class GroupAssignmentManagerFactory
{
  /**
   * Built once when the class loads; every getInstance call returns this same transaction-wrapped
   * object.
   */
  private static final GroupAssignmentManager _instance = TransactionInterfaceFactory.getInstance(GroupAssignmentManager.class, new GroupAssignmentManagerImpl());

  private GroupAssignmentManagerFactory()
  {
  }

  public static GroupAssignmentManager getInstance()
  {
    return _instance;
  }

  /**
   * A bare implementation with no transaction wrapping, for callers already inside a transaction.
   */
  public static GroupAssignmentManager getInstanceNoTransaction()
  {
    // Returns a new unwrapped instance on every call, shared with nobody.
    return new GroupAssignmentManagerImpl();
  }
}
