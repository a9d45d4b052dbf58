package blackboard.platform.branding;

import static org.junit.Assert.assertEquals;

import blackboard.platform.TestProgram;
import blackboard.platform.branding.common.Branding;
import blackboard.platform.branding.common.ColorPalette;
import blackboard.platform.branding.common.Theme;
import blackboard.platform.branding.service.BrandingManager;
import blackboard.platform.branding.service.ColorPaletteDAO;
import blackboard.platform.branding.service.ColorPaletteManagerFactory;
import blackboard.platform.branding.service.ThemeDAO;
import blackboard.platform.branding.service.ThemeManagerFactory;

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
    mgr.deleteBrandingById(branding.getId());
  }
}
