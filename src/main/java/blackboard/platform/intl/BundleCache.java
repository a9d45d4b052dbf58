package blackboard.platform.intl;

import java.util.concurrent.Callable;

/**
 * Defines behavior of a bundle cache
 *
 */
public interface BundleCache
{
	/**
	 * Given a locale name and bundle key, returns a bundle from the cache
	 * matching the locale name and bundle key.
	 *
	 * @param 	locale	locale object for the given locale
	 * @param 	bundle	bundle name
	 * @return 	BbResourceBundle if found in the cache; null otherwise.
	 */
	public BbResourceBundle getBundleByLocale(BbLocale locale, String bundle);

	/**
   * Given a locale name and bundle key, returns a bundle from the cache
   * matching the locale name and bundle key.  If no matching
   * bundle is found in the cache, uses the bundleLoader argument to load it
   * into the cache.
   *
   * @param   locale  locale object for the given locale
   * @param   bundle  bundle name
   * @param   bundleLoader the method of locating the requested bundle in the
   * case that the bundle is not found in the cache.
   * @return  BbResourceBundle if found in the cache or by using the bundleLoader.
   */
  public BbResourceBundle getBundleByLocale(BbLocale locale, String bundle, Callable<BbResourceBundle> bundleLoader);

	/**
	 * Puts a specified bundle into the cache
	 *
	 * @param bundle	- the bundle to be added into the cache.
	 */
	public void putBundleInCache(BbResourceBundle bundle);

	/**
	 * Flushes a locale and bundle combination from the cache.
	 *
	 * @param locale	name of the Locale entry to be flushed.
	 * @param bundle	name of the Bundle entry to be flushed.
	 */
	public void flushBundleByLocale(String locale, String bundle);

	/**
   * Flushes all cached entries.
   */
  public void flushAllBundles();

  /**
   * Checks to see if a bundle and locale combination is missing.
   *
   * @param locale  name of the Locale entry to check.
   * @param bundle  name of the Bundle entry to check.
   * @return  true if the bundle and locale combination is missing.
   */
  public boolean isMissingBundle(String locale, String bundle);
}
