package blackboard.platform.blti.impl;

import blackboard.base.FormattedText;
import blackboard.platform.blti.LTIFilter;

import java.util.Map;

/**
 * An abstract implementation of the LTIFilter interface. Subclasses can take this as a starting point
 * and override only the methods they are interested in.
 */
public abstract class AbstractLTIFilter implements LTIFilter
{
  /**
   * Does nothing, so both parameter maps are passed on unchanged unless a subclass overrides this.
   */
  public void filterParameters(String url, Map<String, String> bltiParameters, Map<String, String> customParameters)
  {
  }

  public String rewriteUrl(String url)
  {
    // Null here stands for no rewrite, rather than an empty URL.
    return null;
  }

  public boolean isUseSplashScreen(String url, boolean useSplashScreen)
  {
    // Returns the flag it was given, so the caller's own decision stands.
    return useSplashScreen;
  }

  public FormattedText getSplashScreenMessage(String url, FormattedText splashScreenMessage)
  {
    return null;
  }

  public Boolean isHiddenFromAdmin(String domain)
  {
    return null;
  }
  
  public String replaceKey(String url)
  {
    return null;
  }

  public String replaceSecret(String url)
  {
    return null;
  }

  @Deprecated
  public void onReturnFromLaunch(String courseId, String contentId, String destUrl)
  {
  }
  
  /**
   * Forwards to the deprecated three-argument form, dropping the launch time and ids, so
   * subclasses that override only the old method still get called.
   */
  public void onReturnFromLaunch(String courseId, String contentId, String destUrl, long launchTime, String linkId, String launchId)
  {
    onReturnFromLaunch(courseId, contentId, destUrl);
  }

}
