/*
 * Declares theme lookups that report failures as BrandingException, creating and updating a theme
 * from an uploaded file, packaging one for download, finding a custom theme's plug-ins folder, and
 * naming the default system theme as a SystemThemes constant.
 */
package blackboard.platform.branding.service;

import blackboard.persist.Id;
import blackboard.platform.branding.BrandingException;
import blackboard.platform.branding.common.Theme;
import blackboard.platform.branding.impl.SystemThemes;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Reads, imports and saves themes.
 */
public interface ThemeManager
{
  /**
   * Files every uploaded theme package must hold beside its "core" folder.
   */
  String[] BASE_THEME_FILES_LIST = { "theme.properties" };


  Theme getThemebyBrandingId(Id brandingId) throws BrandingException;

  List<Theme> getAllThemes();

  List<Theme> getCustomThemes();

  Theme getThemeByThemeId(Id id) throws BrandingException;

  Theme getThemeByExtRef(String extRef) throws BrandingException;

  void deleteThemeById(Id id) throws BrandingException;

  void createTheme(Theme theme, File tempThemeFileName) throws BrandingException;

  void updateTheme(Theme theme, File tempZipFile) throws BrandingException;

  File downloadThemePackage(Theme theme) throws BrandingException;

  /**
   * The only method here that declares the checked IOException instead of BrandingException.
   */
  File getCustomThemePluginsDir(Theme customTheme) throws IOException;

  SystemThemes getDefaultSystemTheme();
}
