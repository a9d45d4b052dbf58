package blackboard.platform.intl;

import blackboard.persist.Id;
import blackboard.platform.plugin.PlugIn;

import java.io.File;
import java.io.IOException;
import java.util.MissingResourceException;

/**
 * Interface that provides access to additional features that are not normally
 * needed by code that consumes resource bundles.
 *
 *
 */
public interface BundleManagerEx
  extends BundleManager
{
  /**
   * Returns the file for the specified bundle name in the specified locale.
   *
   * @param bundleName name of bundle to look up
   * @param locale locale to use of format language_country (ja_JP)
   * @return file for the given bundle
   */
  public File getBundleFile(String bundleName, BbLocale locale);

  /**
   * Get the bundle directory for the given locale.
   *
   * @return bundle directory
   */
  public File getBundleDir(BbLocale locale);

  /**
   * Get the collaboration bundle directory for the given locale.
   *
   * @return collaboration bundle directory
   */
  public File getCollabBundleDir(BbLocale locale);

  /**
   * Get the plug-in bundle directory for the given locale.
   *
   * @return plug-in bundle directory
   */
  public File getPluginBundleDir(BbLocale locale);

  /**
   * Forces a resource bundle to be flushed from cache
   *
   * @param bundle name of bundle to uncache
   * @param locale locale of bundle to uncache
   * @throws MissingResourceException if locale and bundle cannot be found
   */
  public void uncacheBundle(String bundle, String locale)
         throws MissingResourceException;

  /**
   * Forces a plug-in resource bundle to be flushed from cache
   *
   * @param pluginId id of plug-in to uncache bundle for
   * @param locale locale of bundle to uncache
   * @throws MissingResourceException if locale and bundle cannot be found
   */
  public void uncachePluginBundle(Id pluginId, String locale)
         throws MissingResourceException;

  /**
   * Loads the bundle from a PlugIn object rather than from an id. Unlike the id-based lookups, it
   * declares IOException, so callers must handle read failures. This method is only on the
   * extended interface, not on BundleManager.
   */
  public BbResourceBundle getPluginBundle(PlugIn plugIn) throws IOException;
}
