package blackboard.platform.nautilus;

/**
 * The message template of one event for one distributor (email, dashboard, SMS...).
 */
public class MessageBolus
{
  private final String _distributorKey;
  private final SimpleMessage _message;

  /**
   * Both values are kept as passed. DiscoverableModuleCharacteristics.getMessages groups boluses
   * by this distributor key.
   */
  public MessageBolus( String distributorKey, SimpleMessage message )
  {
    _distributorKey = distributorKey;
    _message = message;
  }

  public String getDistributorKey()
  {
    return _distributorKey;
  }

  public SimpleMessage getMessage()
  {
    return _message;
  }
}
