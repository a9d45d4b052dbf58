package blackboard.platform.plugin;

import blackboard.platform.intl.BbResourceBundle;
import blackboard.util.StringUtil;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.jsp.jstl.fmt.LocalizationContext;

/**
 * <p>
 * Plugins can use this listener as part of their JSP taglib to pick up the plugin's resource
 * bundle and make it available in JSTL.
 * </p>
 *
 * <p>
 * Simply add this listener to the taglib that you plugin uses.
 * </p>
 *
 */
public class PluginLocalizationContextListener implements ServletContextListener
{

  /**
   * Context init parameter names used when no values are given to the constructor.
   */
  private static final String VENDOR_PARAM = "blackboard.plugin.vendor";
  private static final String HANDLE_PARAM = "blackboard.plugin.handle";

  private String _vendorId;
  private String _handle;

  /**
   * Constructs a listener that derives the plugin vendor id and the plugin handle from web.xml
   * context init parameters. Without any parameters, we assume these settings:
   * <ul>
   *   <li>&lt;param-name>blackboard.plugin.vendor&lt;/param-name></li>
   *   <li>&lt;param-name>blackboard.plugin.handle&lt;/param-name></li>
   * </ul>
   *
   * If your plugin doesn't follow this naming convention, use the non-zero parameter constructor.
   */
  public PluginLocalizationContextListener() {
    this(null, null);
  }

  /**
   * Constructs a listener that manually sets the plugin vendor id and handle.
   * @param vendorId
   * @param handle
   */
  protected PluginLocalizationContextListener(String vendorId, String handle) {
    _vendorId = vendorId;
    _handle = handle;

  }

  @Override
  public void contextDestroyed(ServletContextEvent event) { }

  @Override
  public void contextInitialized(ServletContextEvent sce)
  {

    ServletContext context = sce.getServletContext();
    // Values given to the constructor take priority; init parameters only fill in ones that are
    // null or empty.
    if (StringUtil.isEmpty(_vendorId)) {
      _vendorId = context.getInitParameter(VENDOR_PARAM);
    }
    if (StringUtil.isEmpty(_handle)) {
      _handle = context.getInitParameter(HANDLE_PARAM);
    }

    // Registering under this attribute makes the plug-in bundle the application-wide default for
    // JSTL fmt tags.
    context.setAttribute("javax.servlet.jsp.jstl.fmt.localizationContext.application",
                         new PluginLocalizationContext());
  }

  /**
   * Each call rebuilds the bundle through init rather than caching it, so every lookup reflects
   * the bundle and locale current at that time.
   */
  private class PluginLocalizationContext extends LocalizationContext
  {

    @Override
    public Locale getLocale()
    {
      return init().getLocale();
    }

    @Override
    public ResourceBundle getResourceBundle()
    {
      return init().getResourceBundle();
    }

    private LocalizationContext init()
    {
      BbResourceBundle bundle = new PluginLocalizationUtil(_vendorId, _handle).getBundle();
      return new LocalizationContext(new BundleWrapper(bundle), bundle.getLocale().getLocaleObject());
    }
  }

  /**
   * Since BbResourceBundle is not a Resource Bundle, we need to subclass it first if we
   * want to expose it in JSTL.
   *
   */
  private static class BundleWrapper extends ResourceBundle
  {
    private final BbResourceBundle _bundle;

    public BundleWrapper(BbResourceBundle bundle)
    {
      _bundle = bundle;
    }

    @Override
    public Enumeration<String> getKeys()
    {
      // Adapts the bundle's key collection to the Enumeration that ResourceBundle requires.
      return new Enumeration<String>()
      {
        private final Iterator<String> _iter = _bundle.getKeys().iterator();

        @Override
        public boolean hasMoreElements()
        {
          return _iter.hasNext();
        }

        @Override
        public String nextElement()
        {
          return _iter.next();
        }
      };
    }

    @Override
    protected Object handleGetObject(String key)
    {
      // ResourceBundle calls this for each lookup; the value comes straight from the wrapped
      // bundle.
      return _bundle.getString(key);
    }

    /**
     * Returns the locale of the wrapped bundle.
     *
     * @see PluginLocalizationContext#getResourceBundle()
     */
    @Override
    public Locale getLocale()
    {
      return _bundle.getLocale().getLocaleObject();
    }
  }
}
