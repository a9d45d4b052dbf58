package blackboard.xml;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Parses XML into a DOM document and validates it against the XML schema of the schema location
 * (<code>"namespace location"</code> pairs); validation errors become problems of the parse.
 */
public class ValidatingDOMParser extends NonValidatingDOMParser
{
  private String _schemaLocation;

  protected ValidatingDOMParser()
  {
  }

  /**
   * Hides the parent's factory method; the parent's static doParse still parses without
   * validation.
   */
  public static ValidatingDOMParser getInstance()
  {
    return new ValidatingDOMParser();
  }

  public void setSchemaLocation( String schemaLocation )
  {
    _schemaLocation = schemaLocation;
  }

  @Override
  protected DocumentBuilderFactory createFactory() throws ParserConfigurationException
  {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware( true );
    factory.setValidating( true );
    // Validates against W3C XML Schema instead of a DTD.
    factory.setAttribute( "http://java.sun.com/xml/jaxp/properties/schemaLanguage", "http://www.w3.org/2001/XMLSchema" );
    // Can be set at any time before a parse, because each parse builds a new factory.
    if ( _schemaLocation != null )
    {
      factory.setAttribute( "http://apache.org/xml/properties/schema/external-schemaLocation", _schemaLocation );
    }
    return factory;
  }
}
