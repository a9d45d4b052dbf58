/*
 * Checks that updateRelativeUrlsInCss rewrites relative url() references inside a map of selectors
 * to declarations against a theme path, and leaves data and absolute URLs unchanged.
 */
package blackboard.util;

import static org.junit.Assert.assertEquals;

import blackboard.platform.TestProgram;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class CssUtilTest
{
  @Test
  public void relativeUrlWithSpaceIsMadeThemeRelative()
  {
    TestProgram.start();
    Map<String, String> css = new HashMap<>();
    css.put(".icon", "background: url('../images/icon_Search Catalog.png') no-repeat;");
    css.put(".home", "background: url(../images/icons.svg#home);");
    // With base /webapp/themes/t1, the relative path ../images resolves one level up to
    // /webapp/themes/images. Quotes, spaces in the file name and a #fragment are kept as they
    // were.
    CssUtil.updateRelativeUrlsInCss("/webapp/themes/t1", css);
    assertEquals("background: url('/webapp/themes/images/icon_Search Catalog.png') no-repeat;", css.get(".icon"));
    assertEquals("background: url(/webapp/themes/images/icons.svg#home);", css.get(".home"));
  }

  @Test
  public void dataAndAbsoluteUrlsAreKept()
  {
    TestProgram.start();
    Map<String, String> css = new HashMap<>();
    css.put(".logo", "background: url(\"https://cdn.example.com/img/logo.png\");");
    css.put(".dot", "background: url(data:image/png;base64,iVBORw0KGgo=);");
    CssUtil.updateRelativeUrlsInCss("/webapp/themes/t1", css);
    assertEquals("background: url(\"https://cdn.example.com/img/logo.png\");", css.get(".logo"));
    assertEquals("background: url(data:image/png;base64,iVBORw0KGgo=);", css.get(".dot"));
  }
}
