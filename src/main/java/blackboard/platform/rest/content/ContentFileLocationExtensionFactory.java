/*
 * Looks up the extension registered under a fixed id on every call and casts it to
 * ContentFileLocationExtension.
 */
package blackboard.platform.rest.content;

import blackboard.platform.extension.service.ExtensionRegistryFactory;

/**
 * Returns the registered content file location extension.
 */
public class ContentFileLocationExtensionFactory
{
  private static final String EXTENSION_ID = "blackboard.taglib.defaultContentFileLocation";

  public static ContentFileLocationExtension getInstance()
  {
    // An object of another type registered under this id makes the cast throw ClassCastException.
    return (ContentFileLocationExtension) ExtensionRegistryFactory.getInstance().getExtension( EXTENSION_ID );
  }
}
