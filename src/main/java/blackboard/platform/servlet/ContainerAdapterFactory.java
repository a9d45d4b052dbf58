package blackboard.platform.servlet;

/**
 * Holds the container adapter that the plug-in manager chose at start-up; until then a
 * {@link NullContainerAdapter} is handed out.
 */
public class ContainerAdapterFactory
{
  /**
   * Volatile so an adapter set at start-up is seen by request threads without locking.
   */
  private static volatile ContainerAdapter _adapter = new NullContainerAdapter();

  public static ContainerAdapter getContainerAdapter()
  {
    return _adapter;
  }

  public static void setContainerAdapter(ContainerAdapter adapter)
  {
    _adapter = adapter;
  }
}
