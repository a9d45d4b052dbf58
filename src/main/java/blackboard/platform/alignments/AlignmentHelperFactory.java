package blackboard.platform.alignments;

import blackboard.platform.extension.service.ExtensionRegistryFactory;

import java.util.Collection;

/**
 * Tools to help interact with alignments.
 */
public class AlignmentHelperFactory
{
  private static final String EXTENSION_POINT = "blackboard.platform.alignmentHelper";

  /**
   * Singleton accessor for the {@link AlignmentHelper} instance.
   *
   * @return an instance of {@link AlignmentHelper}
   */
  public static AlignmentHelper getInstance()
  {
    // Looks up registered extensions on each call instead of caching one.
    Collection<AlignmentHelper> extensions = ExtensionRegistryFactory.getInstance().getExtensions(EXTENSION_POINT,
        false);
    if (extensions.isEmpty())
    {
      // Fails fast when nothing is registered, so callers never receive null.
      throw new IllegalStateException("Could not find extension " + EXTENSION_POINT);
    }
    // When several extensions are registered, the first in the collection's iteration order is
    // used.
    return extensions.iterator().next();
  }

}
