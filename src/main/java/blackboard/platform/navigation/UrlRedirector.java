/*
 * Resolves core URL redirection through the CoreUrlRedirector extensions, fetched from the
 * registry on each call and asked in collection order. getRedirectionUrl returns the first
 * non-null URL. isCoreCalendarReplaced reports whether any extension claims the personal calendar.
 */
package blackboard.platform.navigation;

import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.navigation.CoreUrlRedirector.CoreUrlIdentifier;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

public class UrlRedirector
{

  public static String getRedirectionUrl(final CoreUrlIdentifier coreUrlIdentifier, final HttpServletRequest request)
  {
    final Collection<CoreUrlRedirector> extDefs = ExtensionRegistryFactory.getInstance().getExtensions(CoreUrlRedirector.EXTENSION_POINT, true);
    if (extDefs != null)
    {
      for (final CoreUrlRedirector ext : extDefs)
      {
        final String result = ext.getRedirectionUrl(coreUrlIdentifier, request);
        // The first extension returning a URL wins; null from all of them means no redirect.
        if (result != null)
        {
          return result;
        }
      }
    }
    return null;
  }

  public static boolean isCoreCalendarReplaced()
  {
    return isToolReplaced(CoreUrlIdentifier.PersonalCalendar);
  }
  
  private static boolean isToolReplaced(final CoreUrlIdentifier coreUrlIdentifier)
  {
    final Collection<CoreUrlRedirector> extDefs = ExtensionRegistryFactory.getInstance().getExtensions(CoreUrlRedirector.EXTENSION_POINT, true);
    if (extDefs != null)
    {
      for (final CoreUrlRedirector ext : extDefs)
      {
        // Only canHandle is asked, so true means some extension claims the tool even if it would
        // return no URL for a given request.
        if (ext.canHandle(coreUrlIdentifier))
        {
          return true;
        }
      }
    }
    return false;
  }
}
