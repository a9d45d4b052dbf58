package blackboard.platform.plugin;

import blackboard.persist.Id;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;

/**
 * <p>
 * A convenience class for access Plugin-specific resource bundles within Plugin code.
 * </p>
 *
 * <p>
 * There are two approaches:
 * 1. Use the static factory and pass vendorID, handle, etc each time.
 *        a) Example call: <code>PluginLocalizationUtil.get("ultra", "plugin").getString("login.failed")</code>
 * 2. Instantiate a LocalizationUtil for the specific plugin and just pass a key string.
 *        a) Once you have ctx:   <code>ctx.getString("login.failed");</code>
 *        b) In a JSP:            <code>${ctx.getString('login.failed')}</code>
 * </p>
 *
 * <p>
 * DO NOT MODIFY OR SUBCLASS THIS CLASS FOR PER-PLUGIN LOCALIZATION. If the default behavior
 * is too limiting, returning the bundle and wrapping it with a new Bb class will be required.
 * </p>
 *
 * @see PluginLocalizationContextListener
 */
public class PluginLocalizationUtil {

    /** The Plugin vendor id */
    private final String _vendorId;

    /** The Plugin handle */
    private final String _handle;

    /**
     * Returns a Plugin L10n util instance for access to resource bundle string from the given plugin.
     *
     * @param vendorId the B2 vendor id, which must not be <code>null</code>
     * @param handle the B2 handle, which must not be <code>null</code>
     * @return A PluginLocalizationUtil instance for the given plugin.
     */
    public static PluginLocalizationUtil get(String vendorId, String handle)
    {
        // A new instance is created on each call; instances hold only the two identifiers.
        return new PluginLocalizationUtil(vendorId, handle);
    }

    /**
     * Protected constructor; use {@link #get(String, String)} from outside the package.
     *
     * @param vendorId
     * @param handle
     */
    protected PluginLocalizationUtil(String vendorId, String handle) {
        _vendorId = vendorId;
        _handle = handle;
    }

    /**
     * Returns the default resource bundle for the given plugin.
     * @return BbResourceBundle
     */
    public BbResourceBundle getBundle()
    {
        // The plug-in is looked up on every call, so if no plug-in matches vendor and handle,
        // getId throws NullPointerException.
        Id pluginId = PlugInManagerFactory.getInstance().getPlugIn(_vendorId, _handle).getId();
        return BundleManagerFactory.getInstance().getPluginBundle(pluginId);
    }

    /**
     * Returns a resource bundle for specific locale from the plug-in.
     *
     * @param strLocale A string indicating the desired locale
     */
    public BbResourceBundle getBundle(String strLocale)
    {
        Id pluginId = PlugInManagerFactory.getInstance().getPlugIn(_vendorId, _handle).getId();
        return BundleManagerFactory.getInstance().getPluginBundle(pluginId, strLocale);
    }

    /**
     * Returns the string resource for the given key
     * @param key
     * @return A String
     */
    public String getString(String key)
    {
        // Resolves the default bundle again on each call, so repeated lookups each repeat the
        // plug-in and bundle resolution.
        return getBundle().getString(key);
    }

    /**
     * Returns the string resource for the given key and MessageFormat arguments
     *
     * @param key
     * @param args String arguments
     * @return A String
     */
    public String getString(String key, String... args)
    {
        return getBundle().getString(key, args);
    }

}
