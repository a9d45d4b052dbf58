package blackboard.platform.extension;

import blackboard.platform.extension.source.ExtensionSourceInfo;

/**
 * Common contract between {@link ExtensionPoint} and {@link Extension}.
 *
 */
public interface ModuleContribution
{
  /**
   * @return the {@link Module} of this
   */
  Module getModule();
  
  /**
   * @return ID relative to {@code getModule()}
   */
  String getModuleIdentifier();
  
  /**
   * @return the universal and unique ID within an application of this
   */
  String getUniqueIdentifier();
  
  /**
   * @return information about the source of this
   */
  ExtensionSourceInfo getSourceInfo();
  
  /**
   * @return whether this was contributed by a plugin
   */
  boolean isFromPlugin();
}
