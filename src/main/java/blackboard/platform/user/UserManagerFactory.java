/*
 * Builds one UserManager when the class loads by wrapping a UserManagerImpl with
 * TransactionInterfaceFactory; getInstance returns that same object on every call.
 */
package blackboard.platform.user;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.user.impl.UserManagerImpl;

/**
 * Hands out the transaction-wrapped user manager.
 */
public class UserManagerFactory
{
  private static final UserManager INSTANCE = TransactionInterfaceFactory.getInstance(UserManager.class,
                                                                                    new UserManagerImpl());

  public static UserManager getInstance()
  {
    return INSTANCE;
  }
}
