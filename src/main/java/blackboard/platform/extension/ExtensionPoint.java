package blackboard.platform.extension;

import blackboard.platform.api.PublicAPI;

import java.util.Collection;

/**
 * A point, declared by a module, to which extensions of its type are contributed.
 */
@PublicAPI
public interface ExtensionPoint extends ModuleContribution
{
  /**
   * @return the type every extension of this point must have
   */
  Class<?> getExtensionType();

  /**
   * The extensions contributed to this point, each of the type getExtensionType() gives.
   */
  Collection<Extension> getExtensions();
}
