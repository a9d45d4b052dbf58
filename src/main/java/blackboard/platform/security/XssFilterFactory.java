/*
 * Looks up the extensions registered under the plain XSS filter point and under the HTML filter
 * point, asking the extension registry afresh on each call.
 */
package blackboard.platform.security;

import blackboard.platform.extension.service.ExtensionRegistryFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The XSS filters registered as extensions, in registration order.
 */
public class XssFilterFactory
{
  public static List<XssFilter> getFilters()
  {
    Collection<XssFilter> filters = ExtensionRegistryFactory.getInstance().getExtensions("blackboard.platform.xssFilter");
    // The new ArrayList copies the elements, so callers may reorder or change the list without
    // touching the registry's collection.
    return new ArrayList<XssFilter>(filters);
  }

  public static List<XssHtmlFilter> getHtmlFilters()
  {
    Collection<XssHtmlFilter> filters = ExtensionRegistryFactory.getInstance().getExtensions("blackboard.platform.xssHtmlFilter");
    return new ArrayList<XssHtmlFilter>(filters);
  }
}
