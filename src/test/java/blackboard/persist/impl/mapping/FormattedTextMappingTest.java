/*
 * Marshalls a plain-text FormattedText to a DOM element through a FormattedTextMapping, then
 * unmarshalls it from the element's parent and checks that both the text and the type come back
 * unchanged.
 */
package blackboard.persist.impl.mapping;

import static org.junit.Assert.assertEquals;

import blackboard.base.FormattedText;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A formatted text written to XML by its mapping reads back with the same text and type.
 */
public class FormattedTextMappingTest
{
  @Test
  public void classicMappingWritesAndReadsXml() throws Exception
  {
    FormattedTextMapping mapping = new FormattedTextMapping( "Body", "body", "break_ind", "preformat_ind",
                                                             Mapping.Use.INPUT, Mapping.Use.INPUT, false );
    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    Element parent = doc.createElement( "message" );
    // The marshalled node goes under a "message" element because unmarshall is given the parent,
    // not the node itself.
    parent.appendChild( mapping.marshall( doc, new FormattedText( "hello", FormattedText.Type.PLAIN_TEXT ) ) );

    // unmarshall returns an Object, so the result is cast back to FormattedText.
    FormattedText text = (FormattedText) mapping.unmarshall( parent );
    assertEquals( "hello", text.getText() );
    assertEquals( FormattedText.Type.PLAIN_TEXT, text.getType() );
  }
}
