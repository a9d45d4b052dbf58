package blackboard.platform.blti.impl;

import blackboard.base.FormattedText;
import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.platform.blti.LTIFilter;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.ExceptionUtil;

import java.util.Collection;
import java.util.Map;

/**
 * Helper class for dealing with the filter functionality for Basic LTI 1.
 */
public class BasicLTIParameterFilterHelper
{
  /**
   * Factory.
   */
  public static final IFactory<BasicLTIParameterFilterHelper> Factory = SingletonFactory
      .getFactory(BasicLTIParameterFilterHelper.class);

  /**
   * Load the filter implementations and return them to the caller.
   * 
   * @return Collection of LTIFilter
   */
  private Collection<LTIFilter> getFilterImplementations()
  {
    // Extensions are looked up again on every call rather than cached, so each public method sees
    // the registry as it is at that moment.
    Collection<LTIFilter> filters = ExtensionRegistryFactory.getInstance().getExtensions(
        "blackboard.platform.bltiParamFilter", true);
    return filters;
  }

  /**
   * Filter the Basic LTI 1 parameters before the launch.
   * 
   * @param ltiLaunchUrl
   *          the LTI launch URL
   * @param basicLTIParams
   *          the Basic LTI parameter map (key and values)
   * @param customParams
   *          the custom parameter map (key and values)
   */
  public void filterParameters(String ltiLaunchUrl, Map<String, String> basicLTIParams,
      Map<String, String> customParams)
  {
    Collection<LTIFilter> filters = getFilterImplementations();
    for (LTIFilter filter : filters)
    {
      try
      {
        // The maps are passed by reference, so each filter sees changes made by earlier filters
        // and modifies the caller's maps in place.
        filter.filterParameters(ltiLaunchUrl, basicLTIParams, customParams);
      }
      catch (Throwable th)
      {
        // A ThreadDeath must escape so the thread can stop; anything else from a filter is logged
        // and skipped, so one broken filter never aborts the launch or hides the remaining
        // filters.
        ExceptionUtil.checkForThreadDeath(th);
        LogServiceFactory.getInstance().logError("Failed calling a filter - ignoring", th);
      }
    }
  }

  /**
   * Rewrite the ltiLaunchUrl; the first non-null filter result is used.
   * 
   * @param ltiLaunchUrl
   *          the original LTI launch URL
   * @return String
   */
  public String rewriteUrl(String ltiLaunchUrl)
  {
    Collection<LTIFilter> filters = getFilterImplementations();
    for (LTIFilter filter : filters)
    {
      try
      {
        // Stops at the first non-null result; a filter that throws is treated like one returning
        // null and the next filter is tried.
        String replacedUrl = filter.rewriteUrl(ltiLaunchUrl);
        if (replacedUrl != null)
        {
          return replacedUrl;
        }
      }
      catch (Throwable th)
      {
        ExceptionUtil.checkForThreadDeath(th);
        LogServiceFactory.getInstance().logError("Failed calling a filter - ignoring", th);
      }
    }
    // Reached when there are no filters or none returned a value, so callers get the input URL
    // back unchanged.
    return ltiLaunchUrl;
  }

  /**
   * Should the splash screen be used?
   * 
   * @param url
   *          The url of the link.
   * @param useSplashScreen
   *          The original value.
   * @return boolean the value after every filter has been applied in turn.
   */
  public boolean isUseSplashScreen(String url, boolean useSplashScreen)
  {
    Collection<LTIFilter> filters = getFilterImplementations();
    for (LTIFilter filter : filters)
    {
      try
      {
        // Each filter receives the value produced by the previous one, so the result depends on
        // registration order and a throwing filter leaves the value it received unchanged.
        useSplashScreen = filter.isUseSplashScreen(url, useSplashScreen);
      }
      catch (Throwable th)
      {
        ExceptionUtil.checkForThreadDeath(th);
        LogServiceFactory.getInstance().logError("Failed calling a filter - ignoring", th);
      }
    }
    return useSplashScreen;
  }

  /**
   * The first implementation of getSplashScreenMessage to return non-null must be the message used. We only
   * check for the first non-null implementation response - the rest are ignored.
   * 
   * @param url
   *          The url of the link.
   * @param splashScreenMessage
   *          The original message.
   * @return FormattedText either the replaced message or the original message
   */
  public FormattedText getSplashScreenMessage(String url, FormattedText splashScreenMessage)
  {
    Collection<LTIFilter> filters = getFilterImplementations();
    for (LTIFilter filter : filters)
    {
      try
      {
        // Every filter receives the original message, not a previous filter's result, because the
        // first non-null return ends the loop.
        FormattedText replaced = filter.getSplashScreenMessage(url, splashScreenMessage);
        if (replaced != null)
        {
          return replaced;
        }
      }
      catch (Throwable th)
      {
        ExceptionUtil.checkForThreadDeath(th);
        LogServiceFactory.getInstance().logError("Failed calling a filter - ignoring", th);
      }
    }
    return splashScreenMessage;
  }

  /**
   * If any implementation of isHiddenFromAdmin returns true, then the link should not be seen in the
   * administrator UI.
   * 
   * @param domain
   *          The domain to check.
   * @return boolean true if any filter returns true, otherwise false.
   */
  public boolean isHiddenFromAdmin(String domain)
  {
    Collection<LTIFilter> filters = getFilterImplementations();
    for (LTIFilter filter : filters)
    {
      try
      {
        Boolean hidden = filter.isHiddenFromAdmin(domain);
        // A null answer counts as "not hidden"; the loop stops at the first true, so later filters
        // are not consulted.
        if (hidden != null && hidden)
        {
          return true;
        }
      }
      catch (Throwable th)
      {
        ExceptionUtil.checkForThreadDeath(th);
        LogServiceFactory.getInstance().logError("Failed calling a filter - ignoring", th);
      }
    }
    return false;
  }

  /**
   * Rewrite the oauth_consumer_key based on the filters that are plugged in.
   * 
   * @param url
   *          the full URL (context, link, etc)
   * @param key
   *          the original key.
   * @return String
   */
  public String rewriteKey(String url, String key)
  {
    Collection<LTIFilter> filters = getFilterImplementations();
    for (LTIFilter filter : filters)
    {
      try
      {
        // The original key is not passed to the filter; a filter only sees the URL and returns
        // null to leave the key unchanged.
        String replacedKey = filter.replaceKey(url);
        if (replacedKey != null)
        {
          // First non-null wins, so filter order decides which replacement is used when several
          // filters match the same URL.
          return replacedKey;
        }
      }
      catch (Throwable th)
      {
        ExceptionUtil.checkForThreadDeath(th);
        LogServiceFactory.getInstance().logError("Failed calling a filter - ignoring", th);
      }
    }
    return key;
  }

  /**
   * Rewrite the oauth secret based on the filters that are plugged in.
   * 
   * @param url
   *          the full URL (context, link, etc)
   * @param secret
   *          the original secret.
   * @return String
   */
  public String rewriteSecret(String url, String secret)
  {
    Collection<LTIFilter> filters = getFilterImplementations();
    for (LTIFilter filter : filters)
    {
      try
      {
        // As with the key, the filter sees only the URL, and null means keep the original secret.
        String replacedSecret = filter.replaceSecret(url);
        if (replacedSecret != null)
        {
          return replacedSecret;
        }
      }
      catch (Throwable th)
      {
        ExceptionUtil.checkForThreadDeath(th);
        LogServiceFactory.getInstance().logError("Failed calling a filter - ignoring", th);
      }
    }
    return secret;
  }

  /**
   * Call the filters when we return to pass along launch information.
   * 
   * @param courseId
   *          the course id
   * @param contentId
   *          the content id
   * @param destUrl
   *          the destination URL
   * @deprecated Use onReturnFromLaunch(String, String, String, long, String, String).
   */
  @Deprecated
  public void onReturnFromLaunch(String courseId, String contentId, String destUrl)
  {
    // Zero launch time and null ids are passed to filters through this older entry point, so
    // filters must accept them.
    onReturnFromLaunch(courseId, contentId, destUrl, 0L, null, null);
  }

  /**
   * Call the filters when we return to pass along launch information.
   * 
   * @param courseId
   *          the course id
   * @param contentId
   *          the content id
   * @param destUrl
   *          the destination URL
   * @param launchTime
   *          the launch time
   * @param linkId
   *          the link id
   * @param launchId
   *          the launch id
   */
  public void onReturnFromLaunch(String courseId, String contentId, String destUrl, long launchTime, String linkId,
      String launchId)
  {
    Collection<LTIFilter> filters = getFilterImplementations();
    for (LTIFilter filter : filters)
    {
      try
      {
        // Every filter is notified; a failure in one does not stop the others.
        filter.onReturnFromLaunch(courseId, contentId, destUrl, launchTime, linkId, launchId);
      }
      catch (Throwable th)
      {
        ExceptionUtil.checkForThreadDeath(th);
        LogServiceFactory.getInstance().logError("Failed calling a filter - ignoring", th);
      }
    }
  }

}
