/*
 * One ThemeManagerImpl is built when the class loads and returned by every getInstance call.
 */
package blackboard.platform.branding.service;

import blackboard.platform.branding.impl.ThemeManagerImpl;

/**
 * Holds the single ThemeManager.
 */
public class ThemeManagerFactory
{
  private static final ThemeManager INSTANCE = new ThemeManagerImpl();

  private ThemeManagerFactory()
  {
  }

  public static ThemeManager getInstance()
  {
    return INSTANCE;
  }
}
