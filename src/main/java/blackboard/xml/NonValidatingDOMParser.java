package blackboard.xml;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Parses XML into a DOM document without validating it against a DTD or schema. Warnings and
 * recoverable errors of the last parse are kept as problems; a fatal error fails the parse.
 */
public class NonValidatingDOMParser
{
  /**
   * Kept per instance and cleared by every parse, so it describes only the latest parse on this
   * instance.
   */
  private final List<String> _problems = new ArrayList<String>();

  protected NonValidatingDOMParser()
  {
  }

  /**
   * Returns a new parser on every call, so callers never share a problem list.
   */
  public static NonValidatingDOMParser getInstance()
  {
    return new NonValidatingDOMParser();
  }

  public static Document doParse( InputSource source ) throws IOException, SAXException
  {
    return getInstance().parse( source );
  }

  public Document parse( InputSource source ) throws IOException, SAXException
  {
    // Cleared first, so problems left by an earlier parse, even a failed one, are never reported
    // again.
    _problems.clear();
    try
    {
      // A new factory for every parse, so a subclass setting changed since the last parse is
      // picked up.
      DocumentBuilder builder = createFactory().newDocumentBuilder();
      builder.setErrorHandler( new ProblemCollector() );
      return builder.parse( source );
    }
    catch ( ParserConfigurationException e )
    {
      // Configuration failures are rethrown as SAXException, the same type a parse error has.
      throw new SAXException( e );
    }
  }

  /**
   * @return the warnings and errors of the last parse
   */
  public List<String> getProblems()
  {
    // Returns a copy, so changes by the caller never reach the collected list.
    return new ArrayList<String>( _problems );
  }

  /**
   * The factory for a parse; subclasses that validate configure it further.
   */
  protected DocumentBuilderFactory createFactory() throws ParserConfigurationException
  {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware( true );
    factory.setValidating( false );
    // Xerces feature: with validation off, an external DTD named in the DOCTYPE would still be
    // loaded without this.
    factory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
    return factory;
  }

  private class ProblemCollector implements ErrorHandler
  {
    public void warning( SAXParseException e )
    {
      _problems.add( e.getMessage() );
    }

    public void error( SAXParseException e )
    {
      // A recoverable error is only recorded, and the parse goes on.
      _problems.add( e.getMessage() );
    }

    public void fatalError( SAXParseException e ) throws SAXException
    {
      // Rethrowing stops the parse, and builder.parse throws this exception.
      throw e;
    }
  }
}
