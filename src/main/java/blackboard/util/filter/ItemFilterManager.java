package blackboard.util.filter;

import blackboard.platform.extension.service.ExtensionRegistry;
import blackboard.platform.extension.service.ExtensionRegistryFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Provides a mechanism used to filter items displayed to users via a simple
 * RegistryExtension architecture.  Any method requiring for use in
 * this utility must use the <code>ItemFilter</code> interface.
 *
 */
public class ItemFilterManager
{

  /**
   * Filters the given list of items, only returning the ones that all
   * extensions allowed in the given extension point have returned true for.
   *
   * @param <T> The type of the class whose items will be filtered.
   * @param filterExtensionPoint The extension point name of all extensions that
   * will be used to filter the given items.
   * @param items The items to filter.
   * @return The items that aren't filtered out by any extension, or an empty
   * list if all are filtered out.
   */
  public static <T> List<T> filterItems(String filterExtensionPoint, List<T> items)
  {
    // A null item list gives an empty mutable list, never null.
    List<T> result = new ArrayList<T>();
    if (null == items)
    {
      return result;
    }

    ExtensionRegistry registry = ExtensionRegistryFactory.getInstance();
    // All extensions registered at the point must allow an item for it to be kept; with no
    // extensions every item passes.
    Collection<ItemFilter<T>> filters =
      registry.<ItemFilter<T>>getExtensions(filterExtensionPoint);

    // Determine which items will be displayed to the user.
    for (T item : items)
    {
      // The original order of items is kept in the result.
      if (passesExtensionFilter(filters, item))
        result.add(item);
    }

    return result;
  }

  /**
   * Determines if an object passes an extension filter.
   *
   * @param filters The filters that all of which must return true
   * @param item The item to check
   * @return True if the item passes all filters, otherwise False.
   */
  private static <T> boolean passesExtensionFilter(Collection<ItemFilter<T>> filters, T item)
  {
    // Stops at the first filter that rejects the item, so later filters are not consulted.
    for (ItemFilter<T> filter : filters)
    {
      if (!filter.allowItem(item))
        return false;
    }
    return true;
  }

}
