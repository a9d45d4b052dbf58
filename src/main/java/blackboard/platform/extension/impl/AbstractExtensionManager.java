/*
 * Resolves a unique identifier to an extension point or an extension in two steps: ExtensionUtil
 * splits it into a namespace and a module identifier, getModule (left to the subclass) finds the
 * module for that namespace, and the module then looks up the identifier.
 */
package blackboard.platform.extension.impl;

import blackboard.platform.extension.Extension;
import blackboard.platform.extension.ExtensionPoint;
import blackboard.platform.extension.ExtensionUtil;
import blackboard.platform.extension.Module;

/**
 * Common implementation shared by all {@link ExtensionManager} implementations.
 *
 */
public abstract class AbstractExtensionManager implements ExtensionManager
{
  /**
   * {@inheritDoc}
   */
  @Override
  public ExtensionPoint getExtensionPoint(String uniqueId)
  {
    String namespace = ExtensionUtil.getNamespace(uniqueId);
    Module m = getModule(namespace);
    // An unknown namespace gives null rather than an exception, which keeps the interface's
    // null-if-not-found contract.
    if (null == m)
      return null;
    
    String moduleId = ExtensionUtil.getModuleIdentifier(uniqueId);
    return m.getExtensionPoint(moduleId);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Extension getExtension(String uniqueId)
  {
    String namespace = ExtensionUtil.getNamespace(uniqueId);
    Module m = getModule(namespace);
    if (null == m)
      return null;
    
    String moduleId = ExtensionUtil.getModuleIdentifier(uniqueId);
    return m.getExtension(moduleId);
  }
}
