package blackboard.platform.extension;

import blackboard.platform.api.PublicAPI;

/**
 * Creates the instances of an extension that names a factory instead of a class.
 */
@PublicAPI
public interface ExtensionFactory<T>
{
  /**
   * May throw any exception, so every caller has to handle a failed creation.
   */
  T newInstance( Extension extension ) throws Exception;
}
