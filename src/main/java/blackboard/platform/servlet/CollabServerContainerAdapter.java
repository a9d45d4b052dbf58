/*
 * Extends NullContainerAdapter and gives the webapp register/remove and extension
 * register/unregister callbacks empty bodies, so these four calls have no effect. Every other
 * ContainerAdapter method keeps the behaviour inherited from NullContainerAdapter.
 */
package blackboard.platform.servlet;

import blackboard.platform.extension.source.ExtensionSourceInfo;
import blackboard.platform.extension.source.ModuleTemplate;

import java.io.File;
import java.util.List;

/**
 * ContainerAdapter implementation that ignores web application and extension
 * registration.
 */
public class CollabServerContainerAdapter extends NullContainerAdapter
{
  /**
   * Unlike the interface method, this override declares no IOException, so callers holding this
   * concrete type need not catch it.
   */
  @Override
  public void registerWebApp(File webappSrc, String contextPath, ExtensionSourceInfo moduleInfo)
  {
    // nothing
  }

  @Override
  public void removeWebApp(File webappSrc, String contextPath)
  {
    // nothing
  }

  @Override
  public void registerExtensions(List<ModuleTemplate> newTemplates, ExtensionSourceInfo moduleInfo)
  {
    // nothing
  }

  @Override
  public void unregisterExtensions(List<ModuleTemplate> oldTemplates, ExtensionSourceInfo moduleInfo)
  {
    // nothing
  }
}
