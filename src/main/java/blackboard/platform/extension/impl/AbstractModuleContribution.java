package blackboard.platform.extension.impl;

import blackboard.platform.extension.ExtensionUtil;
import blackboard.platform.extension.Module;
import blackboard.platform.extension.ModuleContribution;
import blackboard.platform.extension.source.ExtensionSourceInfo;
import blackboard.util.StringUtil;

/**
 * Base implementation common to both {@link blackboard.platform.extension.ExtensionPoint} and
 * {@link blackboard.platform.extension.Extension}.
 *
 */
public abstract class AbstractModuleContribution implements ModuleContribution
{
  private final ExtensionManager _extensionManager;
  private final String _namespace;
  private final String _moduleIdentifier;
  private final String _uniqueIdentifier;
  private final ExtensionSourceInfo _sourceInfo;

  /**
   * Constructor for contributions without source information.
   *
   * @param extensionManager
   * @param namespace
   * @param moduleId
   */
  public AbstractModuleContribution(ExtensionManager extensionManager, String namespace, String moduleId)
  {
    this(extensionManager, namespace, moduleId, null);
  }

  /**
   * Main constructor for common values.
   *
   * @param extensionManager
   * @param namespace
   * @param moduleId
   * @param sourceInfo
   */
  public AbstractModuleContribution(ExtensionManager extensionManager, String namespace, String moduleId,
      ExtensionSourceInfo sourceInfo)
  {
    _extensionManager = extensionManager;
    _namespace = namespace;
    _moduleIdentifier = moduleId;
    // The unique id is derived once here from namespace and module id and never changes
    // afterwards.
    _uniqueIdentifier = ExtensionUtil.getUniqueIdentifier(_namespace, _moduleIdentifier);
    _sourceInfo = sourceInfo;
  }

  /**
   * @return the {@link ExtensionManager} this contribution belongs to
   */
  protected ExtensionManager getExtensionManager()
  {
    return _extensionManager;
  }

  @Override
  public Module getModule()
  {
    // The module is looked up from the manager on every call rather than held, so this reflects
    // whatever module is registered now and may be null.
    return getExtensionManager().getModule(_namespace);
  }

  @Override
  public String getModuleIdentifier()
  {
    return _moduleIdentifier;
  }

  @Override
  public String getUniqueIdentifier()
  {
    return _uniqueIdentifier;
  }

  @Override
  public ExtensionSourceInfo getSourceInfo()
  {
    return _sourceInfo;
  }

  @Override
  public boolean isFromPlugin()
  {
    return null != _sourceInfo && StringUtil.notEmpty(_sourceInfo.getVendorId())
        && StringUtil.notEmpty(_sourceInfo.getHandle());
  }

}
