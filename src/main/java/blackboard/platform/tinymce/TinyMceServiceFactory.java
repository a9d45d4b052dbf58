package blackboard.platform.tinymce;

import blackboard.platform.extension.service.ExtensionRegistryFactory;

import java.util.Collection;

/**
 * Factory for tinymce Service
 */
public class TinyMceServiceFactory {

  private static final String EXTENSION_POINT = "blackboard.platform.tinyMceService";

  /**
   * Method to retrieve service from extension point
   * 
   * @return TinyMceService
   */
  public static TinyMceService getInstance() {

    // The first registered extension wins; with none, a fresh NullTinyMceService is returned on
    // every call.
    Collection<TinyMceService> extensions = ExtensionRegistryFactory.getInstance()
        .getExtensions(EXTENSION_POINT, true);
    if (!extensions.isEmpty()) {
      return extensions.iterator().next();
    }
    return new NullTinyMceService();
  }

}
