package blackboard.platform.branding.service;

import blackboard.persist.Id;
import blackboard.platform.branding.common.ThemeType;

/**
 * Reads and saves the types of themes.
 */
public interface ThemeTypeManager
{
  /**
   * Null when no theme type has the id, as ThemeTypeManagerImpl does.
   */
  ThemeType getThemeTypeById(Id id);

  /**
   * The theme type with the given type string, or null.
   */
  ThemeType getThemeTypeByType(String type);

  void saveThemeType(ThemeType themeType);
}
