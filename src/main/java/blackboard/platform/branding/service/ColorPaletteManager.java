/*
 * Next to lookups like those of ColorPaletteDAO, which here report failures as BrandingException,
 * declares creating and updating a palette from an uploaded file, copying one into a folder,
 * packaging one as a downloadable file, and producing a palette's CSS for a theme type as a map, a
 * file, a location, or from a template.
 */
package blackboard.platform.branding.service;

import blackboard.persist.Id;
import blackboard.platform.branding.BrandingException;
import blackboard.platform.branding.common.ColorPalette;
import blackboard.platform.branding.common.ThemeType;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Reads, imports and saves colour palettes.
 */
public interface ColorPaletteManager
{
  List<ColorPalette> getAllColorPalettes();

  ColorPalette getColorPaletteByColorPaletteId(Id id) throws BrandingException;

  void deleteColorPaletteById(Id id) throws BrandingException;

  void createColorPalette(ColorPalette colorPalette, File tempColorPaletteFileName) throws BrandingException;

  void updateColorPalette(ColorPalette colorPalette, File tempZipFile) throws BrandingException;

  void copyColorPalette(ColorPalette targetColorPalette, File tempDir) throws BrandingException;

  ColorPalette getColorPaletteByExtRef(String extRef) throws BrandingException;

  ColorPalette getColorPaletteByBrandingId(Id brandingId) throws BrandingException;

  File downloadColorPalettePackage(ColorPalette colorPalette) throws BrandingException;

  Map<String, String> getColorPaletteModuleCss(ColorPalette colorPalette, ThemeType themeType) throws BrandingException;

  File getCssFile(ColorPalette colorPalette, ThemeType themeType) throws BrandingException;

  String getCssLocation(ColorPalette colorPalette, ThemeType themeType) throws BrandingException;

  void generateCssFileFromTemplate (ColorPalette colorPalette, ThemeType themeType) throws BrandingException;

  /**
   * Gives one boolean for the whole list of ids, not one per palette.
   */
  boolean getColorPalettesInUse (List<Id> colorPaletteIds);
}
