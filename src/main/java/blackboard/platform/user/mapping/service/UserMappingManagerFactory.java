/*
 * Keeps a single UserMappingManager, made at class load by wrapping UserMappingManagerImpl with
 * TransactionInterfaceFactory; getInstance returns that shared instance each time.
 */
package blackboard.platform.user.mapping.service;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.user.mapping.service.impl.UserMappingManagerImpl;

public class UserMappingManagerFactory
{
  private static final UserMappingManager INSTANCE = TransactionInterfaceFactory.getInstance(UserMappingManager.class,
                                                                                           new UserMappingManagerImpl());

  public static UserMappingManager getInstance()
  {
    return INSTANCE;
  }
}
