package blackboard.platform.extension;

/**
 * Base implementation of {@link ExtensionLifecycleListener} which implements all methods as no-ops to allow subclasses to
 * implement whichever notification methods are interesting.
 *
 */
public abstract class AbstractExtensionLifecycleListener implements ExtensionLifecycleListener
{

  /**
   * {@inheritDoc}
   */
  @Override
  public void extensionRegistered(String extensionPoint, String extensionId)
  {
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void extensionUnregistered(String extensionPoint, String extensionId)
  {
  }
}
