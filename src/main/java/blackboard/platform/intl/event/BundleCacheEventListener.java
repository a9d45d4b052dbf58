/*
 * Declares the extension-point handler that is told the name of the locale whose resource bundles
 * are being flushed.
 */
package blackboard.platform.intl.event;

import blackboard.platform.events.EventHandler;

public interface BundleCacheEventListener extends EventHandler
{
  public static final String EXTENSION_POINT = "blackboard.platform.bundleCacheEventListener";
  public void flushBundleCache(String locale);
}
