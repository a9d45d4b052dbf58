/*
 * Defines an ItemFilter over NavigationApplication values, together with the extension point key
 * that such filters are found under.
 */
package blackboard.persist.navigation;

import blackboard.data.navigation.NavigationApplication;
import blackboard.util.filter.ItemFilter;

public interface NavigationApplicationFilter extends ItemFilter<NavigationApplication>
{
  public static final String EXTENSION_POINT = "blackboard.platform.navigationApplicationFilter";
}
