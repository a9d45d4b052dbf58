package blackboard.data.course.convert;

import blackboard.data.course.Course;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.extension.service.ExtensionRegistryFactory;

import java.io.File;
import java.util.Collection;

/**
 * The markup and file look-ups that the conversion of classic editor text to BbML needs. The implementation is an
 * extension ("blackboard.platform.vtbeUltraConversionUtil") installed with the Ultra converter.
 */
public interface VtbeUltraConversionUtil
{
  public StringBuilder checkAndWrapEmbeddedTextContentContainer(String text);

  public StringBuilder adhereToBbML(String text);

  public StringBuilder sanitizeContent(String text);

  public String unwrapContent(String text);

  public String getAlternativeText(String tag);

  public Resource getResource(String resourceId) throws Exception;

  /**
   * Like getResource, but also given the course and the root path of its private documents.
   */
  public Resource getPrivateDocResource(Course course, File rootPrivateDocPath, String resourceId) throws Exception;

  /**
   * Returns markup to append, so callers can build on the StringBuilder without copying.
   */
  public StringBuilder getFileMetadataAttribute(ResourceFile file, String altText, String displayFileName);

  public StringBuilder getAnchorTag(String src, String altText, ResourceFile file);

  public static final class Factory
  {
    public static final String EXTENSION_POINT = "blackboard.platform.vtbeUltraConversionUtil";

    private Factory()
    {
    }

    /**
     * @throws IllegalStateException when no converter is installed
     */
    public static VtbeUltraConversionUtil getInstance()
    {
      // Same look-up as UltraConversionManager.Factory: the first registered extension wins, and a
      // null or empty result throws instead of returning null.
      Collection<VtbeUltraConversionUtil> utils = ExtensionRegistryFactory.getInstance().getExtensions(EXTENSION_POINT);
      if (utils == null || utils.isEmpty())
      {
        throw new IllegalStateException("No Ultra course converter is installed");
      }
      return utils.iterator().next();
    }
  }
}
