package blackboard.servlet.tags.ngui.ext;

import blackboard.base.IMultiFactory;
import blackboard.platform.extension.util.ExtensionIFactory;
import blackboard.platform.servlet.JspResourceIncludeUtil;

/**
 * This interface is intended to be used as an addition to default implementations
 * in JspResourceIncludeUtil.
 * 
 * All methods are default no-op methods; plugins registered at the extension point
 * override the ones they need.
 *
 */
public interface BasePageResourceProvider
{
  public static final String EXTENSION_POINT_MODULE = "blackboard.platform";

  /**
   * Resolves to "blackboard.platform.basePageResourceProvider"; plugins register under this exact
   * string.
   */
  public static final String EXTENSION_POINT = EXTENSION_POINT_MODULE + ".basePageResourceProvider";

  /**
   * One shared factory for every registered provider; callers iterate its instances and call each
   * hook, so a provider that overrides nothing adds nothing.
   */
  public static final IMultiFactory<BasePageResourceProvider> Factory =
      ExtensionIFactory.getMultiFactory(BasePageResourceProvider.class, EXTENSION_POINT, true);

  /**
   * Adds CSS files to the page.
   */
  default public void addCssFiles(JspResourceIncludeUtil jriu)
  {
    // Plugins may add CSS files here
  }

  /**
   * Adds JavaScript bundle messages to the page.
   */
  default public void addJsBundleMessages(final JspResourceIncludeUtil jriu)
  {
    // Plugins may implement bundle messages here
  }

  /**
   * Adds JavaScript files to the page.
   */
  default public void addJsFiles(JspResourceIncludeUtil jriu)
  {
    // Plugins may implement Javascript links here
  }

  /**
   * Adds on load JavaScript snippets to the page.
   */
  default public void addOnLoadJsSnippets(JspResourceIncludeUtil jriu)
  {
    // Plugins may implement on load Javascript snippets here
  }
}
