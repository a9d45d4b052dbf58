package blackboard.platform.intl;

import blackboard.persist.cache.CacheEhService;
import blackboard.platform.intl.impl.BundleCacheImpl;

import java.util.concurrent.Callable;

/**
 * Factory for getting instances of a bundle cache implementation
 *
 */
public class BundleCacheFactory
{
  /**
   * Marked volatile so the double-checked creation below publishes a fully built instance to other
   * threads.
   */
  private volatile static BundleCache INSTANCE = null;

  /**
   * Returns instance of bundle cache implementation
   *
   * @return bundle cache service
   */
  public static BundleCache getInstance()
  {
    if (null == INSTANCE)
    {
      // Until the cache service is initialized, each call returns a new no-op cache and INSTANCE
      // stays null. The real cache is therefore created on the first call after startup.
      if (!CacheEhService.Factory.getInstance().isInitialized())
      {
        return new NullBundleCache();
      }

      synchronized (BundleCacheFactory.class)
      {
        if (null == INSTANCE)
          INSTANCE = new BundleCacheImpl();
      }
    }

    return INSTANCE;
  }

  /**
   * Stub implementation for bundle caching. Used when the cache service
   * is not initialized.
   *
   */
  private static class NullBundleCache
    implements BundleCache
  {
    /**
     * Always misses, so callers must load bundles themselves.
     */
    public BbResourceBundle getBundleByLocale(BbLocale locale, String bundle)
    {
      return null;
    }

    public void putBundleInCache(BbResourceBundle bundle)
    { /* nothing to do */ }

    public void flushBundleByLocale(String locale, String bundle)
    { /* nothing to do */ }

    public void flushAllBundles()
    { /* nothing to do */ }

    public BbResourceBundle getBundleByLocale(BbLocale locale,
                                              String bundle,
                                              Callable<BbResourceBundle> bundleLoader)
    {
      // The loader is never called here, so the result is null even when a loader is given.
      return null;
    }

    public boolean isMissingBundle(String locale, String bundle)
    {
      // Reports nothing as missing, so no lookup is skipped.
      return false;
    }
  }
}
