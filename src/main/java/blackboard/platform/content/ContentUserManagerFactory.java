/*
 * Holds one shared ContentUserManager, made by wrapping ContentUserManagerImpl through
 * TransactionInterfaceFactory, and returns that same instance to every caller.
 */
package blackboard.platform.content;

import blackboard.db.TransactionInterfaceFactory;

/**
 * Factory for {@link ContentUserManager}
 */
public class ContentUserManagerFactory 
{
  private static final ContentUserManager INSTANCE = TransactionInterfaceFactory.getInstance(ContentUserManager.class, new ContentUserManagerImpl());
  
  public static ContentUserManager getInstance()
  {
    return INSTANCE;
  }                
}
