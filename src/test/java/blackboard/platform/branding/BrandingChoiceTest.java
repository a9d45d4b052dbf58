package blackboard.platform.branding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import blackboard.platform.TestProgram;
import blackboard.platform.branding.common.Branding;
import blackboard.platform.branding.common.ColorPalette;
import blackboard.platform.branding.common.Theme;
import blackboard.platform.branding.impl.SystemThemes;
import blackboard.platform.branding.service.BrandingManager;
import blackboard.platform.branding.service.ColorPaletteManager;
import blackboard.platform.branding.service.ThemeManager;
import blackboard.platform.branding.service.ColorPaletteDAO;
import blackboard.platform.branding.service.ColorPaletteManagerFactory;
import blackboard.platform.branding.service.ThemeDAO;
import blackboard.platform.branding.service.ThemeManagerFactory;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.BrandingFileManager;
import blackboard.util.CourseThemeUtil;
import blackboard.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/**
 * A brand for a host chooses a theme and a colour palette; the managers give them back for the
 * brand.
 */
public class BrandingChoiceTest
{
  @Test
  public void themeAndPaletteChosenForABrand() throws Exception
  {
    TestProgram.start();
    // Theme and palette share one external reference, so each lookup can be compared to the same
    // string.
    String ref = "test_" + System.nanoTime();
    Theme theme = new Theme();
    theme.setName("Test theme");
    theme.setExtRef(ref);
    ThemeDAO.DEFAULT.getInstance().createTheme(theme);
    ColorPalette palette = new ColorPalette();
    palette.setName("Test palette");
    palette.setExtRef(ref);
    ColorPaletteDAO.DEFAULT.getInstance().createColorPalette(palette);

    Branding branding = new Branding();
    branding.setName("Test brand");
    branding.setHostName("127.0.0.1");
    branding.setAvailableInd(true);
    branding.setThemeId(theme.getId());
    branding.setColorPaletteId(palette.getId());
    BrandingManager mgr = BrandingManager.Factory.getInstance();
    mgr.createBranding(branding);

    Branding loaded = mgr.getBrandingById(branding.getId());
    assertEquals("127.0.0.1", loaded.getHostName());
    assertEquals(ref, ThemeManagerFactory.getInstance().getThemebyBrandingId(branding.getId()).getExtRef());
    assertEquals(ref, ColorPaletteManagerFactory.getInstance().getColorPaletteByBrandingId(branding.getId()).getExtRef());
    // Removes only the brand; the theme and palette rows stay.
    mgr.deleteBrandingById(branding.getId());
  }

  /**
   * Takes names and texts in alternating order, e.g. zip("a.css", "x", "b.css", "y") gives two
   * entries; an odd count fails at the missing text. Texts are written as UTF-8, and the temp file
   * is left for the caller.
   */
  private static File zip(String... namesAndTexts) throws Exception
  {
    File file = File.createTempFile("package", ".zip");
    // try-with-resources closes the stream, which finishes the zip archive before the file is
    // returned.
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file)))
    {
      for (int i = 0; i < namesAndTexts.length; i += 2)
      {
        zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
        zip.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
      }
    }
    return file;
  }

  /**
   * A theme and a colour palette are imported and imported again; a brand of a deleted theme falls
   * back to the system theme, as a host without a brand falls back to the default brand.
   */
  @Test
  public void themeAndPaletteImportedAndThemeDeleted() throws Exception
  {
    TestProgram.start();
    String ref = "test_import_" + System.nanoTime();
    // The same properties go into both theme packages; only the stylesheets differ, a{} on import
    // and b{} on update.
    String props = "theme.required.version=99.0.0\nframeSize=large\ntabStyle=square\ntabAlignment=left\ncourseNameUsage=N\n";
    ThemeManager themes = ThemeManagerFactory.getInstance();
    Theme theme = new Theme();
    theme.setName("Imported theme");
    theme.setExtRef(ref);
    themes.createTheme(theme, zip("core/theme.properties", props, "core/theme.css", "a{}", "core/theme_rtl.css", "a{}"));
    themes.updateTheme(theme, zip("core/theme.properties", props, "core/theme.css", "b{}", "core/theme_rtl.css", "b{}"));
    ColorPaletteManager palettes = ColorPaletteManagerFactory.getInstance();
    ColorPalette palette = new ColorPalette();
    palette.setName("Imported palette");
    palette.setExtRef(ref);
    String cpProps = "colorpalette.required.version=99.0.0\n";
    // The palette packages follow the same pattern: identical properties, with a{} and then b{} as
    // the stylesheet.
    palettes.createColorPalette(palette, zip("colorpalette.properties", cpProps, "colorpalette.css", "a{}"));
    palettes.updateColorPalette(palette, zip("colorpalette.properties", cpProps, "colorpalette.css", "b{}"));

    BrandingManager mgr = BrandingManager.Factory.getInstance();
    Branding branding = new Branding();
    branding.setName("Imported brand");
    branding.setHostName(ref + ".example");
    branding.setAvailableInd(true);
    branding.setThemeId(theme.getId());
    mgr.createBranding(branding);
    // The theme is deleted while the brand still refers to it.
    themes.deleteThemeById(theme.getId());
    // The brand's theme id is expected to resolve to the LEARN_2012 system theme after the
    // deletion.
    assertEquals(SystemThemes.LEARN_2012.getValue(),
                 themes.getThemeByThemeId(mgr.getBrandingById(branding.getId()).getThemeId()).getExtRef());
    // A host name no brand claims, looked up with a null role, should give the default brand.
    assertTrue(mgr.getBrandingByHostNameAndRole("no-brand.example", null).isDefault());
    palettes.deleteColorPaletteById(palette.getId());
    mgr.deleteBrandingById(branding.getId());
  }

  /**
   * A palette flagged default whose package fails its check leaves the built-in palette of the
   * same name in place.
   */
  @Test
  public void failedUploadOfADefaultPaletteKeepsTheBuiltInOne() throws Exception
  {
    TestProgram.start();
    String ref = "test_default_" + System.nanoTime();
    // Makes the palette directory for this reference and writes a stylesheet into it, standing as
    // the built-in palette the upload could replace.
    File builtIn = ((BrandingFileManager) FileSystemServiceFactory.getInstance().getFileManager(Branding.DATA_TYPE))
        .getColorPaletteDirectory(ref, true);
    File css = new File(builtIn, "colorpalette.css");
    FileUtil.writeStringToFile("a{}", css);
    ColorPalette palette = new ColorPalette();
    palette.setName("Default palette");
    palette.setExtRef(ref);
    // Flagged default and given the same reference as the planted directory.
    palette.setIsDefault(true);
    try
    {
      // the package lacks the required version
      ColorPaletteManagerFactory.getInstance().createColorPalette(palette,
          zip("colorpalette.properties", "name=x\n", "colorpalette.css", "b{}"));
      // Reached only if the import is accepted, which the test treats as a failure.
      fail("package without version taken");
    }
    catch (BrandingException e)
    {
      // The planted stylesheet must still exist after the rejected upload.
      assertTrue(css.exists());
    }
    finally
    {
      // Removes the planted directory whether the test passed or failed.
      FileUtil.delete(builtIn);
    }
  }

  /**
   * A system theme stylesheet that is not named theme.css and has no menu colours gives none.
   */
  @Test(timeout = 30000)
  public void stylesheetWithoutMenuColorsGivesNone() throws Exception
  {
    TestProgram.start();
    // createTempFile adds a generated middle part, so the name is never theme.css; the content a{}
    // holds no menu colours.
    File css = File.createTempFile("brand", ".css");
    FileUtil.writeStringToFile("a{}", css);
    try
    {
      assertNull(CourseThemeUtil.getSysThemeMenuColors(css.getPath()));
    }
    finally
    {
      // Deletes the temp stylesheet whether or not the assertion passed.
      css.delete();
    }
  }
}
