package blackboard.platform.navigation.impl;

import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.navigation.WelcomeOverlayContentProvider;
import blackboard.platform.navigation.WelcomeOverlayContentProviderComparator;
import blackboard.platform.session.UserDataService;
import blackboard.platform.session.UserDataServiceFactory;
import blackboard.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Manages the content that is displayed in the welcome overlay.
 * @see WelcomeOverlayContentProvider
 */
public class WelcomeOverlayContentManager
{
  /**
   * The key used to store information about which providers have already provided an overlay for the user.
   */
  private static final String VIEWED_PROVIDERS_KEY = "viewedOverlayProviders";
  
  /** 
   * This method determines which Overlay Providers have not yet shown this user their content
   * and returns a sorted list of those that are available.
   * @return
   *  Return null if the user saw all providers
   *  Otherwise, return a List of WelcomeOverlayContentProviders
   */
  public static List<WelcomeOverlayContentProvider> getOverlayProviders()
  {
    // Providers come from the extension registry; only available ones the user has not yet seen
    // are returned.
    Collection<WelcomeOverlayContentProvider> overlayProviders =
        ExtensionRegistryFactory.getInstance().getExtensions(WelcomeOverlayContentProvider.EXTENSION_POINT, true);
    List<WelcomeOverlayContentProvider> providers = new ArrayList<WelcomeOverlayContentProvider>();
    List<String> currentProviderKeys = new ArrayList<String>();
    boolean hasViewableProvider = false;
    Set<String> previouslyViewedProviders = getViewedOverlayProviders();
    for (WelcomeOverlayContentProvider provider : overlayProviders)
    {
      try
      {
        // The seen check runs first, so isAvailable is not called for providers already shown.
        if (!previouslyViewedProviders.contains(provider.getUniqueKey()) && provider.isAvailable())
        {
          // Providers whose key or availability call throws are skipped and not recorded as seen.
          hasViewableProvider =  true;
          providers.add(provider);
          currentProviderKeys.add(provider.getUniqueKey());
        }
      }
      catch(Throwable th)
      {
        ExceptionUtil.checkForThreadDeath(th);
        LogServiceFactory.getInstance().logError("Failed in provider - ignoring", th);
      }
    }
    // Chosen keys are saved as viewed before returning, so each provider is shown at most once per
    // user, even if the page fails to render it.
    if (hasViewableProvider)
    {
      previouslyViewedProviders.addAll(currentProviderKeys);
      // Stored as a comma-joined set; a key containing a comma would split into separate keys when
      // read back.
      setViewedOverlayProviders(StringUtils.join(previouslyViewedProviders, ","));
      // Sorted by the provider comparator after saving; getPriority documents smaller numbers
      // listing first.
      Collections.sort(providers, new WelcomeOverlayContentProviderComparator());
      return providers;
    }
    // Null, not an empty list, when nothing new is viewable.
    return null;
  }
  
  /**
   * Set the list of Overlay Providers that have been displayed for this user
   * @param providers
   *  A comma delimited list of the Welcome Overlay Content Providers that the user has viewed
   */
  private static void setViewedOverlayProviders(String providers)
  {
    UserDataServiceFactory.getInstance().setStringIgnoreError(
        VIEWED_PROVIDERS_KEY, providers, UserDataService.Scope.PERMANENT);
  }
  
  /**
   * Get the set of Overlay Providers that have already been displayed for this user
   */
  private static Set<String> getViewedOverlayProviders()
  {
    // The stored value defaults to an empty string, and split returns no tokens for it, so a new
    // user gets an empty set.
    String[] viewedProviders = StringUtils.split(
        UserDataServiceFactory.getInstance().getString(VIEWED_PROVIDERS_KEY, UserDataService.Scope.PERMANENT, ""), ",");
    if (viewedProviders != null && viewedProviders.length > 0)
    {
      return new HashSet<String>(Arrays.asList(viewedProviders));
    }
    // Always returns a new mutable set, because the caller adds keys to it.
    return new HashSet<String>();
  }
}
