package blackboard.platform.security.impl;

import blackboard.platform.extension.AbstractExtensionLifecycleListener;
import blackboard.platform.security.XssFilter;
import blackboard.platform.security.XssFilterFactory;

/**
 * Listener to reload the configuration of the XssFilters
 * 
 */
public class XssFilterLifecycleListener extends AbstractExtensionLifecycleListener
{
  public final static String EXTENSION_ID = "blackboard.platform.xssFilterLifecycleListener";
  
  @Override
  public void extensionRegistered(String extensionPoint, String extensionId)
  {
    // Only registrations on the interceptor extension point trigger a reload; every other point is
    // ignored.
    if ("blackboard.platform.xssFilterInterceptor".equals(extensionPoint))
      reloadRegexXssPatterns();
  }
  
  private void reloadRegexXssPatterns()
  {
    // reload the XssFilter patterns whenever an XssFilterInterceptor is added.
    for (XssFilter filter : XssFilterFactory.getFilters())
      filter.reloadConfiguration();
  }
}
