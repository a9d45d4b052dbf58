package blackboard.platform.ws;

import blackboard.platform.security.PermissionParser;
import blackboard.platform.security.PluginPermissionDef;

import java.io.StringReader;
import java.security.Permissions;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Private implementation class for ws functionality. The WebserviceManifestParser is a parser made specifically for
 * Webservices that will be included in .BBLs.
 */
public class WebserviceManifestParser
{
  /**
   * INTERNAL USE. SAX Handler for the WebserviceManifestParser.
   */
  static class WebserviceHandler
      extends DefaultHandler
  {
    /**
     * Handler writes straight into the parser's private fields, so it must only be used by the
     * parser that created it.
     */
    private final WebserviceManifestParser _wmp;

    public WebserviceHandler(WebserviceManifestParser wmp)
    {
      _wmp = wmp;
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes)
    {
      // Matches on the qualified name, so a prefixed element such as "ws:name" is ignored; a later
      // element of the same name overwrites an earlier one.
      if(name.equals("name"))
      {
        _wmp._name = attributes.getValue("value");
      }
      else if(name.equals("description"))
      {
        _wmp._description = attributes.getValue("value");
      }
      else if(name.equals("base-wsdl"))
      {
        // Both attributes are read on every base-wsdl element, so one that is absent leaves that
        // field null even if an earlier element set it.
        _wmp._baseWsdlFile = attributes.getValue("file");
        _wmp._baseWsdlURL = attributes.getValue("url");
      }
    }
  }
  private static final WebserviceLogger LOG = WebserviceLogger.getInstance();

  private String _name;
  private String _description;
  private String _baseWsdlFile;
  private String _baseWsdlURL;
  private Permissions _wsPerms;
  private List<PluginPermissionDef> _wsPermDefs;

  /**
   * Constructor. Parses the given manifest XML.
   */
  public WebserviceManifestParser(String xml)
  {
    // With null XML every field stays null, including the permission list and permissions, since
    // the permission parsing below is skipped too.
    if(xml == null)
    {
      return;
    }

    try
    {
      // Setup SAX.
      WebserviceHandler wsHandler = new WebserviceHandler(this);
      // A new factory per call keeps the feature settings below from leaking into other users of
      // the default factory.
      SAXParserFactory factory = SAXParserFactory.newInstance();
      // Do not resolve external entities or external DTDs in the manifest.
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      // The feature calls throw if the SAX implementation does not support them; that lands in the
      // catch below and leaves name and WSDL fields unset.
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      SAXParser parser = factory.newSAXParser();
      // Parse the manifest and fill in the fields of this parser accordingly
      StringReader reader = new StringReader(xml);
      InputSource is = new InputSource(reader);
      // Fields the handler filled before a parse error stay set, so a malformed manifest can yield
      // a partially populated parser.
      parser.parse(is, wsHandler);
    }
    catch(Exception e)
    {
      // The full manifest text goes into the log message, so large manifests produce large log
      // entries.
      LOG.logError("Failed to parse bb-manifest " + xml, e);
    }
    // Parsing for permissions, kept separate from the main parsing.
    // It creates a new _wsPermDefs and new _wsPerms.
    _wsPermDefs = Collections.unmodifiableList(PermissionParser.parsePermissions(xml, getName()));
    // Runs even when the SAX parse failed, so permissions are still built from the raw XML with a
    // possibly null name.
    _wsPerms = PermissionParser.toPermissions(_wsPermDefs);
  }

  public String getName()
  {
    return _name;
  }

  public String getDescription()
  {
    return _description;
  }
  
  public List<PluginPermissionDef> getPermissionDefs()
  {
    return _wsPermDefs;
  }

  public Permissions getPermissions()
  {
    return _wsPerms;
  }

  public String getBaseWsdlFile()
  {
    return _baseWsdlFile;
  }

  public void setBaseWsdlFile(String baseWsdlFile)
  {
    this._baseWsdlFile = baseWsdlFile;
  }

  public String getBaseWsdlURL()
  {
    return _baseWsdlURL;
  }

  public void setBaseWsdlURL(String baseWsdlURL)
  {
    this._baseWsdlURL = baseWsdlURL;
  }
}
