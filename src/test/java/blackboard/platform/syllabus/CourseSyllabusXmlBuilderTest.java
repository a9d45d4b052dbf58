package blackboard.platform.syllabus;

import static org.junit.Assert.assertEquals;

import blackboard.base.FormattedText;
import blackboard.data.syllabus.CourseSyllabus;
import blackboard.platform.TestProgram;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The syllabus page is made from the syllabus XML by the XSL of its style: HTML text shows as markup,
 * plain text shows as the text typed.
 */
public class CourseSyllabusXmlBuilderTest
{
  @Test
  public void plainTextStaysTextAndHtmlStaysMarkup() throws Exception
  {
    TestProgram.start();
    // A page style that shows the title and the description.
    File xsl = new File( new File( CourseSyllabusXmlBuilderTest.class.getResource( "" ).toURI() ),
                         CourseSyllabus.Style.DEFAULT.toExternalString() + ".xsl" );
    Files.write( xsl.toPath(), ( "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
                                 + "<xsl:template match=\"/SYLLABUSBUILDER\"><h1><xsl:value-of select=\"MAIN/TITLE\"/></h1>"
                                 + "<xsl:value-of select=\"MAIN/DESCRIPTION\"/></xsl:template></xsl:stylesheet>" )
        .getBytes( StandardCharsets.UTF_8 ) );

    CourseSyllabus syllabus = new CourseSyllabus();
    syllabus.setTitle( "Tags like <b> & more" );
    syllabus.setDescription( new FormattedText( "<p>Welcome</p>", FormattedText.Type.HTML ) );
    assertEquals( "<h1>Tags like &lt;b&gt; &amp; more</h1><p>Welcome</p>", new CourseSyllabusXmlBuilder().translate( syllabus ) );
  }
}
