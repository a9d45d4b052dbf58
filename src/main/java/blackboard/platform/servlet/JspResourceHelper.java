package blackboard.platform.servlet;

import blackboard.platform.intl.BbResourceBundle;

/**
 * Contains methods that assist in adding javascript message settings to
 * resource include pages
 */
public class JspResourceHelper
{

  /**
   * Adds a list of javascript JSON bundle messages
   * for accessible dragdrop
   *
   * @param jspResourceIncludeUtil the include util to add the messages to
   * @param ngTagsBundle the bundle the messages are read from
   */
  public static void addDragDropMessages(JspResourceIncludeUtil jspResourceIncludeUtil, BbResourceBundle ngTagsBundle)
  {
    // Each key is looked up in ngTagsBundle and exposed to scripts under the same name. Renaming a
    // key here means client code reading that name must change with it.
    jspResourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "dragdrop.accessible.error.chooseOption");
    jspResourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "dragdrop.accessible.empty");
    jspResourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "dragdrop.accessible.complete");
    jspResourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "dragdrop.accessible.complete.nochange");
  }
}
