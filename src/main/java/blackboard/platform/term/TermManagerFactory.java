package blackboard.platform.term;

import blackboard.platform.term.impl.TermManagerImpl;

/**
 * Holds the one TermManager built when the class loads.
 */
public final class TermManagerFactory
{
  /**
   * Created once when the class loads and shared by all callers.
   */
  private static final TermManager _instance = new TermManagerImpl();

  /**
   * Private, because the class only hands out the shared instance.
   */
  private TermManagerFactory()
  {
  }

  public static TermManager getInstance()
  {
    return _instance;
  }
}
