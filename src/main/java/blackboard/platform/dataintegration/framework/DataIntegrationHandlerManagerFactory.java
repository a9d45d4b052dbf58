package blackboard.platform.dataintegration.framework;

/**
 * Gives the single DataIntegrationHandlerManager of the application.
 */
public class DataIntegrationHandlerManagerFactory
{
  /**
   * Created when the class loads and shared by all callers.
   */
  private static final DataIntegrationHandlerManager INSTANCE = new DataIntegrationHandlerManagerImpl();

  public static DataIntegrationHandlerManager getInstance()
  {
    return INSTANCE;
  }
}
