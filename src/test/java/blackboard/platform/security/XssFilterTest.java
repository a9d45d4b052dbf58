package blackboard.platform.security;

import static org.junit.Assert.assertEquals;

import blackboard.platform.TestProgram;
import blackboard.platform.extension.source.ModuleXmlParser;
import blackboard.util.XSSUtil;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The registered XSS filter's rules, through {@link XSSUtil} for the program's (untrusted) user,
 * and an interceptor handed in by a plug-in's module XML.
 */
public class XssFilterTest
{
  /** A plug-in's interceptor: allows its own applet archive, and text that carries its marker. */
  public static class PlugInInterceptor implements XssFilterInterceptor
  {
    public String getArchiveUrlPattern()
    {
      // The dot is escaped because the value is used as a regular expression; unescaped, it would
      // also match any character in that place.
      return "/plugins/chart\\.jar";
    }

    public boolean isUnsafeHtmlAllowed( String html )
    {
      // Only text that starts with the marker is let through unfiltered; the same script wrapped
      // in an italic element, with no leading marker, is still filtered.
      return html.startsWith( "<!-- chart -->" );
    }
  }

  @Test
  public void scriptIsRemovedAndOtherMarkupKept() throws Exception
  {
    TestProgram.start();
    // Expected: the javascript: link and the mixed-case VBScript link, even with its leading
    // space, lose their href, the onClick attribute is dropped, and the ">" inside a quoted title
    // is kept.
    assertEquals( "<a>x</a> <a>y</a> <a href=\"/ok\" title=\"a > b\">z</a>",
                  XSSUtil.filter( "<a href=\"javascript:go()\">x</a> <a HREF=' VBScript:go()'>y</a> <a href=\"/ok\" title=\"a > b\" onClick='go()'>z</a>" ) );
    assertEquals( "a < b & c", XSSUtil.filter( "a < b & c" ) );
    assertEquals( "report _1_.txt", XSSUtil.replaceFileNameInvalidChars( "report (1).txt" ) );
    // A script element that is never closed takes all the text after it.
    assertEquals( "<p>", XSSUtil.filterHtmlUntrusted( "<p><SCRIPT src=x.js>never closed" ) );

    String webeq = "<applet code=\"Eq\" archive=\"/ui/client-lib/webeqapplet.jar\"><param name=\"eq\" value=\"x\"></applet>";
    String chart = "<applet code=\"Chart\" archive=\"/plugins/chart.jar\"></applet>";
    // Before any interceptor is registered, only the WebEQ applet survives; the chart applet, the
    // object and the embed are removed.
    assertEquals( webeq + "|", XSSUtil.filter( webeq + chart + "<object data=\"x.swf\"></object><embed src=\"x.swf\">|" ) );

    // an interceptor registered later reloads the filter's archive pattern
    String module = "<modules><module namespace=\"xsstest\"><extension id=\"chartApplet\" point=\"blackboard.platform.xssFilterInterceptor\""
                    + " class=\"" + PlugInInterceptor.class.getName() + "\" singleton=\"true\"/></module></modules>";
    new ModuleXmlParser().register( new ByteArrayInputStream( module.getBytes( StandardCharsets.UTF_8 ) ) );
    assertEquals( chart, XSSUtil.filter( chart ) );
    assertEquals( "<!-- chart --><script>draw()</script>", XSSUtil.filter( "<!-- chart --><script>draw()</script>" ) );
    // Because the text does not start with the marker, the interceptor does not apply and the
    // script is removed.
    assertEquals( "<i></i>", XSSUtil.filter( "<i><script>draw()</script></i>" ) );
  }
}
