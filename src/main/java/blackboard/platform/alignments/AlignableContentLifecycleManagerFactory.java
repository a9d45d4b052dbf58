/*
 * Supplies the AlignableContentLifecycleManager registered under one extension point, through a
 * factory built once when the class loads.
 */
package blackboard.platform.alignments;

import blackboard.base.IFactory;
import blackboard.platform.extension.util.ExtensionIFactory;

public class AlignableContentLifecycleManagerFactory
{
  private static final String EXTENSION_POINT = "blackboard.platform.alignableContentLifecycleManager";

  private static final IFactory<AlignableContentLifecycleManager> FACTORY =
      ExtensionIFactory.getFactory(AlignableContentLifecycleManager.class, EXTENSION_POINT, true);


  public static AlignableContentLifecycleManager getInstance()
  {
    // Each call goes through that shared factory instead of looking the extension up again.
    return FACTORY.getInstance();
  }
}
