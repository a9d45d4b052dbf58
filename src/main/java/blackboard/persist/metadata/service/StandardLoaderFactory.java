package blackboard.persist.metadata.service;

import blackboard.base.IFactory;
import blackboard.platform.extension.util.ExtensionIFactory;

/**
 * Implementations are obtained through the extension point named by EXTENSION_POINT.
 */
public abstract interface StandardLoaderFactory
{
  public static final String EXTENSION_POINT = "blackboard.platform.standardLoaderFactory";
  /**
   * The string literal repeats EXTENSION_POINT; keep the two equal.
   */
  public static final IFactory<StandardLoaderFactory> Factory = ExtensionIFactory.getFactory(StandardLoaderFactory.class, "blackboard.platform.standardLoaderFactory", true);

  public abstract StandardLoader getStandardLoader();
}
