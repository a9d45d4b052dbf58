/*
 * Builds one transaction-wrapped GroupFileManager at class load and shares it, while
 * getInstanceNoTransaction returns a new unwrapped implementation on each call.
 */
package blackboard.platform.group.fileexchange;

import blackboard.db.TransactionInterfaceFactory;

public final class GroupFileManagerFactory
{
  private static final GroupFileManager _manager;

  static
  {

    _manager = TransactionInterfaceFactory.getInstance(GroupFileManager.class,
        new GroupFileManagerImpl());
  }

  private GroupFileManagerFactory()
  {
  }

  public static GroupFileManager getInstance()
  {
    return _manager;
  }

  public static GroupFileManager getInstanceNoTransaction()
  {
    return new GroupFileManagerImpl();
  }
}
