/*
 * Pairs a module with the viewer's extra portal settings for it, as one value passed through a
 * customization request; both fields are fixed at construction and have no setters.
 */
package blackboard.portal.servlet;

import blackboard.portal.data.Module;
import blackboard.portal.data.PortalExtraInfo;

/**
 * The module a request customizes, with the viewer's settings of it.
 */
public class ModuleCustomizationContext
{
  private final Module _module;
  private final PortalExtraInfo _portalExtraInfo;

  public ModuleCustomizationContext(Module module, PortalExtraInfo portalExtraInfo)
  {
    _module = module;
    _portalExtraInfo = portalExtraInfo;
  }

  public Module getModule()
  {
    return _module;
  }

  public PortalExtraInfo getPortalExtraInfo()
  {
    return _portalExtraInfo;
  }
}
