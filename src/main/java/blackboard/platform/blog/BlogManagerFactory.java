package blackboard.platform.blog;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.blog.impl.BlogManagerImpl;

/**
 * Gives the blog manager, wrapped for transactions or bare for callers already in one.
 */
public class BlogManagerFactory
{
  private static final BlogManager PLAIN = new BlogManagerImpl();
  private static final BlogManager INSTANCE = TransactionInterfaceFactory.getInstance(BlogManager.class, PLAIN);

  public static BlogManager getInstance()
  {
    return INSTANCE;
  }

  /**
   * @return the manager without its transaction wrapper, for callers that run in their own
   */
  public static BlogManager getInstanceNoTransaction()
  {
    return PLAIN;
  }
}
