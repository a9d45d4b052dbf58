package blackboard.platform.extension;

import blackboard.platform.api.PublicAPI;

/**
 * A named group (namespace) of extension points and extensions.
 */
@PublicAPI
public interface Module
{
  /**
   * Prefixes this module's identifiers to form their unique identifiers.
   */
  String getNamespace();

  /**
   * @param moduleId the identifier within this module
   */
  ExtensionPoint getExtensionPoint( String moduleId );

  /**
   * @param moduleId the identifier within this module
   */
  Extension getExtension( String moduleId );
}
