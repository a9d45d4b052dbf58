/*
 * Defines an ItemFilter over ContentHandler values, together with the extension point key that
 * such filters are found under.
 */
package blackboard.persist.navigation;

import blackboard.platform.plugin.ContentHandler;
import blackboard.util.filter.ItemFilter;

public interface ContentHandlerFilter extends ItemFilter<ContentHandler>
{
  public static final String EXTENSION_POINT = "blackboard.platform.contentHandlerFilter";
}
