/*
 * Caches loaded resource bundles in a named Ehcache region keyed by "locale:bundleName", and keeps
 * a static set of keys whose bundle failed to load, so callers can ask whether a bundle is known
 * to be missing. A lookup returns the cached bundle, or, given a loader, runs it under a per-key
 * write lock and passes the result through putBundleInCache. That method caches only bundles that
 * loaded, and logs a failed key once. Flushing one key or everything clears both the cache and the
 * missing set.
 */
package blackboard.platform.intl.impl;

import blackboard.persist.CacheProperties;
import blackboard.persist.cache.CacheEhService;
import blackboard.persist.dao.impl.AbstractNativeEhCache;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleCache;
import blackboard.platform.intl.resource.BbPropertyResourceBundle;
import blackboard.platform.log.LogServiceFactory;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;

import java.util.Collections;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Caches the BbResourceBundle based on their {@link BbLocale} and bundle name.
 */
public class BundleCacheImpl extends AbstractNativeEhCache<String, BbResourceBundle> implements BundleCache
{
  private static final String CACHE_NAME = "BundleCache";
  /**
   * Static, so the record of failed keys is shared by every instance; a synchronized set so
   * concurrent add, contains, remove and clear calls don't corrupt it.
   */
  private static final Set<String> MISSING_BUNDLES = Collections.synchronizedSet(new HashSet<String>());

  public BundleCacheImpl()
  {
    super(CACHE_NAME, CacheEhService.Factory.getInstance(), Optional.of(new CacheProperties(CACHE_NAME)));
  }

  /* (non-Javadoc)
   * @see blackboard.platform.intl.BundleCache#getBundleByLocale(blackboard.platform.intl.BbLocale, java.lang.String)
   */
  @Override
  public BbResourceBundle getBundleByLocale(BbLocale locale, String bundle)
  {
    // Returns null on a miss; this overload never loads.
    return get(buildBundleKey(locale.getLocale(), bundle)).orNull();
  }

  /* (non-Javadoc)
   * @see blackboard.platform.intl.BundleCache#getBundleByLocale(blackboard.platform.intl.BbLocale, java.lang.String, java.util.concurrent.Callable)
   */
  @Override
  public BbResourceBundle getBundleByLocale(BbLocale locale, String bundle, Callable<BbResourceBundle> bundleLoader)
  {
    String key = buildBundleKey(locale.getLocale(), bundle);
    Optional<BbResourceBundle> cachedBundle = get(key);

    if (cachedBundle.isPresent())
    {
      return cachedBundle.get();
    }

    try
    {
      // The write lock for the key is held around loading and caching, and the finally block
      // releases it even if the loader throws.
      acquireWriteLock(key);
      BbResourceBundle loadedBundle = bundleLoader.call();
      // A bundle that failed to load is still returned to the caller; putBundleInCache just
      // doesn't cache it.
      putBundleInCache(loadedBundle);
      return loadedBundle;
    }
    catch (Exception e)
    {
      // Checked loader exceptions are rethrown wrapped in a RuntimeException; unchecked ones and
      // Errors pass through unchanged.
      throw Throwables.propagate(e);
    }
    finally
    {
      releaseWriteLock(key);
    }
  }

  /* (non-Javadoc)
   * @see blackboard.platform.intl.BundleCache#putBundleInCache(blackboard.platform.intl.BbResourceBundle)
   */
  @Override
  public void putBundleInCache(BbResourceBundle bundle)
  {
    boolean shouldCache = shouldCache(bundle);
    String bundleKey = buildBundleKey(bundle);

    if (shouldCache)
    {
      put(bundleKey, bundle);
    }
    else if (MISSING_BUNDLES.add(bundleKey))
    {
      // Reached only when add returned true, meaning the key was not yet recorded, so each failing
      // key is logged once until it is flushed.
      String message =  "Bundle failed to load correctly, not storing in cache: " + bundleKey +
          " NOTE: Performance will be very bad while this persists.  Please create this bundle file.";

      // The new Exception only adds the caller's stack trace to the log.
      LogServiceFactory.getInstance().logError(message, new Exception());
    }
  }

  /**
   * Determines whether the bundle loaded correctly and may therefore be cached.
   * @param bundle The bundle to be possibly cached.
   * @return True of the bundle should be cached; false otherwise.
   */
  private boolean shouldCache(BbResourceBundle bundle)
  {
    boolean shouldCache = true;
    ResourceBundle rs = bundle.getResourceBundle();

    // Only a BbPropertyResourceBundle can report a failed load; any other bundle type is always
    // cached.
    if (rs instanceof BbPropertyResourceBundle)
    {
      shouldCache = ((BbPropertyResourceBundle)rs).isLoaded();
    }

    return shouldCache;
  }

  /* (non-Javadoc)
   * @see blackboard.platform.intl.BundleCache#flushBundleByLocale(java.lang.String, java.lang.String)
   */
  @Override
  public void flushBundleByLocale(String locale, String bundleName)
  {
    String bundleKey = buildBundleKey(locale, bundleName);

    remove(bundleKey);
    // Dropping the missing mark means a later failed load of this key is logged again.
    MISSING_BUNDLES.remove(bundleKey);
  }

  /* (non-Javadoc)
   * @see blackboard.platform.intl.BundleCache#flushAllBundles()
   */
  @Override
  public void flushAllBundles()
  {
    removeAll();
    MISSING_BUNDLES.clear();
  }

  @Override
  public boolean isMissingBundle(String locale, String bundleName)
  {
    String bundleKey = buildBundleKey(locale, bundleName);

    return MISSING_BUNDLES.contains(bundleKey);
  }

  private String buildBundleKey(BbResourceBundle bundle)
  {
    return buildBundleKey(bundle.getLocale().getLocale(), bundle.getBundleName());
  }

  private String buildBundleKey(String locale, String bundle)
  {
    // Example: locale en_US and bundle common give the key en_US:common.
    return locale + ":" + bundle;
  }
}
