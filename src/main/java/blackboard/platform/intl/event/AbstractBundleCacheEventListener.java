/*
 * Gives listeners an empty flushBundleCache, so a subclass overrides it only when it needs to
 * react to a locale's bundles being flushed.
 */
package blackboard.platform.intl.event;

public abstract class AbstractBundleCacheEventListener implements BundleCacheEventListener
{
  /* (non-Javadoc)
   * @see blackboard.platform.intl.event.BundleCacheEventListener#flushBundleCache(java.lang.String)
   */
  @Override
  public void flushBundleCache(String localeName)
  {
    // Default empty implementation
  }
}
