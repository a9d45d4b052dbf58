/*
 * Looks up, on every call, the unique FileFilterConfiguration registered under
 * "blackboard.platform.fileFilterConfiguration"; nothing is cached in this class.
 */
package blackboard.platform.security;

import blackboard.platform.extension.service.ExtensionRegistryFactory;

/**
 * The file filter configuration registered as extension "blackboard.platform.fileFilterConfiguration".
 */
public class FileFilterConfigurationService
{
  public static FileFilterConfiguration getInstance()
  {
    return ExtensionRegistryFactory.getInstance().getUniqueExtension(FileFilterConfiguration.class,
                                                                     "blackboard.platform.fileFilterConfiguration");
  }
}
