package blackboard.platform.intl;

import blackboard.persist.Id;
import blackboard.platform.CorePlatformService;
import blackboard.platform.SingletonService;

import java.util.MissingResourceException;

/**
 * BundleManager returns a bundle which contains the appropriate text for a particular
 * locale.
 *
 * Here is an example which shows how to get a bundle:
 *
 *    BundleManager      manager = BundleManagerFactory.getInstance();
 *    BbResourceBundle   bundle = manager.getBundle("sample");
 */
public interface BundleManager extends CorePlatformService, SingletonService
{
  /**
   * Returns the bundle associated with a particular bundle name.
   *
   * @param bundleName name of bundle to look up
   * @return bundle associated with bundleName
   * @throws MissingResourceException if locale and bundle cannot be found
   */
  public BbResourceBundle getBundle(String bundleName)
         throws MissingResourceException;

  /**
   * Returns the bundle associated with a particular bundle name in the specified locale.
   *
   * @param bundleName name of bundle to look up
   * @param locale locale to use of format language_country (ja_JP)
   * @return bundle associated with bundleName
   * @throws MissingResourceException if locale and bundle cannot be found
   */
  public BbResourceBundle getBundle(String bundleName, String locale)
         throws MissingResourceException;

  /**
   * Returns the bundle associated with the given plug-in in the current locale
   *
   * @param pluginId id of plug-in to load bundle for
   * @return bundle for localized resources, <b>null</b> if none
   * @throws MissingResourceException if locale and bundle cannot be found
   */
  public BbResourceBundle getPluginBundle(Id pluginId)
         throws MissingResourceException;

  /**
   * Returns the bundle associated with the given plug-in in the specified locale
   *
   * @param pluginId id of plug-in to load bundle for
   * @param locale locale to use of format language_country (ja_JP)
   * @return bundle for localized resources, <b>null</b> if none
   * @throws MissingResourceException if locale and bundle cannot be found
   */
  public BbResourceBundle getPluginBundle(Id pluginId, String locale)
         throws MissingResourceException;

  /**
   * Returns the bundle associated with the given proxy tool in the current locale
   *
   * @param proxyToolId id of proxy tool to load bundle for
   * @return bundle for localized resources, <b>null</b> if none
   * @throws MissingResourceException if locale and bundle cannot be found
   */
  public BbResourceBundle getProxyToolBundle(Id proxyToolId)
         throws MissingResourceException;

  /**
   * Returns the bundle associated with the given proxy tool in the specified locale
   *
   * @param proxyToolId id of proxy tool to load bundle for
   * @param locale locale to use of format language_country (ja_JP)
   * @return bundle for localized resources, <b>null</b> if none
   * @throws MissingResourceException if locale and bundle cannot be found
   */
  public BbResourceBundle getProxyToolBundle(Id proxyToolId, String locale)
         throws MissingResourceException;




}
