/*
 * One ThemeTypeManagerImpl is built when the class loads and returned by every getInstance call.
 */
package blackboard.platform.branding.service;

import blackboard.platform.branding.impl.ThemeTypeManagerImpl;

/**
 * Holds the single ThemeTypeManager.
 */
public class ThemeTypeManagerFactory
{
  private static final ThemeTypeManager INSTANCE = new ThemeTypeManagerImpl();

  private ThemeTypeManagerFactory()
  {
  }

  public static ThemeTypeManager getInstance()
  {
    return INSTANCE;
  }
}
