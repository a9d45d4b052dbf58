/*
 * Percentage scale whose HTML and text forms are the same: score divided by possible, formatted
 * with the instance's locale percent format. When possible is 0 it shows the localized "not
 * applicable" text instead.
 */
package blackboard.data.gradebook.impl;

import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;

/**
 * The object representing a scale used to grade outcome definitions
 * 
 * @see #getHTMLGrade(String, float, float)
 * @deprecated
 */
@Deprecated public class OutcomeDefinitionScalePercent
    extends OutcomeDefinitionScale
{
  private static final long serialVersionUID = -1681312291293554241L;

  private static final BundleManager _bundleManager = BundleManagerFactory.getInstance();

  public String getHTMLGrade(String values, float score, float possible)
  {
    return getPercentageGrade(score, possible);
  }

  public String getTextGrade(String values, float score, float possible)
  {
    return getPercentageGrade(score, possible);
  }

  private String getPercentageGrade(float score, float possible)
  {
    BbResourceBundle bundle = _bundleManager.getBundle("gradebook");
    // Guards the division: with possible at 0, float division would give Infinity or NaN rather
    // than throw.
    if (possible != 0) {
      // Passes the fraction to the percent format. For example, 45 of 50 possible gives 0.9.
      float percentage = score / possible;
      return _gf.getPercentFormat().format(percentage);
    } else {
      return bundle.getString("gradebook.notApplicable");
    }
  }

}
