package blackboard.platform.blti;

import blackboard.base.FormattedText;

import java.util.Map;

/**
 * Extension (point blackboard.platform.bltiParamFilter) that can change an LTI launch: its
 * parameters, URL, splash screen, key and secret. A null answer leaves the value as it is.
 *
 * @see blackboard.platform.blti.impl.AbstractLTIFilter
 */
public interface LTIFilter
{
  /**
   * Changes are made in place on the two maps, since the method returns nothing.
   */
  void filterParameters(String url, Map<String, String> bltiParameters, Map<String, String> customParameters);

  String rewriteUrl(String url);

  boolean isUseSplashScreen(String url, boolean useSplashScreen);

  FormattedText getSplashScreenMessage(String url, FormattedText splashScreenMessage);

  /**
   * Boolean rather than boolean, so that null can mean no opinion, in line with the null rule
   * above.
   */
  Boolean isHiddenFromAdmin(String domain);

  String replaceKey(String url);

  String replaceSecret(String url);

  void onReturnFromLaunch(String courseId, String contentId, String destUrl, long launchTime, String linkId, String launchId);
}
