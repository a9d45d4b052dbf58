/*
 * Complete/incomplete scale that ignores values, score and possible and always renders the
 * localized "complete" text. The HTML form wraps that text as the alt attribute of a checkmark
 * image, and the text form returns the bare string.
 */
package blackboard.data.gradebook.impl;

import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.util.CdnUtil;

/**
 * The object representing a scale used to grade outcome definitions
 * 
 * @deprecated
 */
@Deprecated public class OutcomeDefinitionScaleComplete
    extends OutcomeDefinitionScale
{
  private static final long serialVersionUID = -6904253378851556289L;

  /**
   * One bundle manager is shared by all instances; the "gradebook" bundle is fetched from it on
   * each call.
   */
  private static final BundleManager _bundleManager = BundleManagerFactory.getInstance();

  public String getHTMLGrade(String values, float score, float possible)
  {
    BbResourceBundle bundle = _bundleManager.getBundle("gradebook");
    String complete = bundle.getString("gradebook.complete");
    // The image path is resolved through CdnUtil so that the URL points at wherever static images
    // are served.
    return "<img src=\"" +
        CdnUtil.getCdnURL("/images/ci/icons/checkmark_ia.gif") +
        "\" border=\"0\" alt=\"" + complete + "\">";

  }

  public String getTextGrade(String values, float score, float possible)
  {
    BbResourceBundle bundle = _bundleManager.getBundle("gradebook");
    return bundle.getString("gradebook.complete");
  }

}
