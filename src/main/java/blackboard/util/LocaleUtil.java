package blackboard.util;

import blackboard.platform.intl.LocaleManagerFactory;

/**
 * Facts about the locale of the current user.
 */
public class LocaleUtil
{
  /**
   * @return whether text of the current user's locale runs from left to right
   */
  public static boolean isLeftToRight()
  {
    // Direction follows the locale the locale manager gives for the current context.
    return LocaleManagerFactory.getInstance().getLocale().getIsLeftToRight();
  }
}
