package blackboard.data.course.convert;

import blackboard.data.course.Course;
import blackboard.platform.extension.service.ExtensionRegistryFactory;

import java.util.Collection;

/**
 * Converts a classic course to the Ultra view. The converter is an extension
 * ("blackboard.platform.ultraConversionManager").
 */
public interface UltraConversionManager
{
  public UltraConversionReport convertCourse(Course course);

  public static final class Factory
  {
    public static final String EXTENSION_POINT = "blackboard.platform.ultraConversionManager";

    private Factory()
    {
    }

    /**
     * @throws IllegalStateException when no converter is installed
     */
    public static UltraConversionManager getInstance()
    {
      // Several converters may be installed. The first one the registry returns is used, so which
      // one wins follows the registry's order.
      Collection<UltraConversionManager> managers = ExtensionRegistryFactory.getInstance().getExtensions(EXTENSION_POINT);
      // A null result is treated like an empty one, and both end in the exception below.
      if (managers == null || managers.isEmpty())
      {
        throw new IllegalStateException("No Ultra course converter is installed");
      }
      return managers.iterator().next();
    }
  }
}
