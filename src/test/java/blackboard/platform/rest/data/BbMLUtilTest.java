/*
 * Passes markup through BbMLUtil and checks that the script element and onclick attribute are gone
 * while the text remains. It also checks that BbMLStructure reads the editor version from the
 * leading comment, keeps the raw text unchanged, and serializes to JSON with a text type and that
 * version.
 */
package blackboard.platform.rest.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import blackboard.platform.TestProgram;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;

public class BbMLUtilTest
{
  @Test
  public void bbmlBecomesSafeHtmlAndStructuresAreWrittenAsJson() throws Exception
  {
    TestProgram.start();
    String safe = BbMLUtil.handleTextAsPureBlackboardMarkup("<p onclick=\"x()\">Hi<script>alert(1)</script></p>", false);
    assertFalse(safe.contains("script"));
    assertFalse(safe.contains("onclick"));
    assertTrue(safe.contains("Hi"));

    BbMLStructure structure = new BbMLStructure("<!-- {\"bbMLEditorVersion\":1} --><div data-bbid=\"b1\">text</div>");
    assertEquals(1, structure.getVersion());
    assertEquals("<!-- {\"bbMLEditorVersion\":1} --><div data-bbid=\"b1\">text</div>", structure.getAsRawText());
    // A plain Jackson ObjectMapper serializes the structure, so its JSON comes from Jackson's own
    // handling of the class.
    String json = new ObjectMapper().writeValueAsString(structure);
    assertTrue(json, json.contains("\"type\":\"text\"") && json.contains("\"bbMLEditorVersion\":1"));
  }
}
