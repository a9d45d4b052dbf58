package blackboard.data.navigation;

import blackboard.data.BbAttributes;
import blackboard.data.BbAttributesSource;

/**
 * <p>This interface can be used to provide context dependent overrides of data
 * managed by {@link NavigationItem} records.</p>
 * 
 * <p>In order to use it, a platform extension should be added to the extension
 * point defined here: {@value NavigationItemOverride#EXTENSION_POINT}.</p>
 *
 */
public interface NavigationItemOverride
{

  /** Extension point id. */
  public static final String EXTENSION_POINT =
      "blackboard.platform.navigationOverride";

  /**
   * This method should be implemented to return a set of {@link BbAttributes}
   * that should be used in place of the database attributes. It should return
   * {@code null} if there are any parameters that prevent it from providing the
   * attributes.
   *
   * @param handle the resource handle of the navigation item in question.
   * @param attrs the bb attributes (in read-only form) that can be used in
   *    determining the overridden attributes.
   * @return the attributes to use for the current navigation item.
   */
  public BbAttributes overrideAttributes(String handle,
                                         BbAttributesSource attrs);

}
