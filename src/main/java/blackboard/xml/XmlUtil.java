package blackboard.xml;

import blackboard.base.BbEnum;
import blackboard.persist.Container;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.util.ExceptionUtil;
import blackboard.util.FileUtilEx;
import blackboard.util.IOUtil;
import blackboard.util.StringUtil;

import org.apache.xerces.dom.DocumentImpl;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlUtil
{
  private static SimpleDateFormat _sdf = null;
  private static SimpleDateFormat _csdf = null;

  public static final String XML_VERSION = "1.0";
  public static final String XML_ENCODING = "UTF-8";

  public static final String STR_XML_ATTR_VALUE = "value";
  public static final String XML_ATTR_PARAM = "property";
  public static final String XML_ATTR_NAME = "name";

  private static final String UNSET_ID_STR = Id.UNSET_ID.toExternalString();

  // used by createKey() to generate unique identifiers
  private static int count = 10000;
  private static final Object lock = new Object();

  public XmlUtil()
  {
  }

  /**
   * Builds a child element. String can be an empty string or a String.
   * @param doc   the document to use
   * @param strName  the name of the element
   * @param value the value of the element as a String
   * @return the created <code>Element</code>
   */
  public static final Element buildElement(final Document doc,
                                           final String strName,
                                           final String value)
  {
    if (strName == null || strName.length() == 0)
    {
      // An empty or null name yields null instead of an element, so buildChildElement skips
      // appending.
      return null;
    }

    final Element element = doc.createElement(strName);

    // An empty value adds no text node, so "" and null both give an empty element.
    if (value != null && value.length() > 0)
    {
      element.appendChild(
          doc.createTextNode(replaceXmlControlCharactersWithSpace(value)));
    }

    return element;
  }

  @SuppressFBWarnings(value="XFB_XML_FACTORY_BYPASS", justification="No factory available for org.apache.xerces.dom.DocumentImpl")
  public static final Document buildDocument()
  {
    return new org.apache.xerces.dom.DocumentImpl();
  }

  /**
   * Builds a child element and appends to a given node.  Value can be an empty
   * string or a String.
   *
   * @param doc  the document to use
   * @param parent  the element to append to
   * @param strName  the name of the element
   * @param value  the value of the element as a String
   * @return the child <code>Element</code>
   */
  public static final Element buildChildElement(final Document doc,
                                                final Element parent,
                                                final String strName,
                                                final String value)
  {
    final Element child = buildElement(doc, strName, value);
    if (child != null)
    {
      parent.appendChild(child);
    }
    return child;
  }

  /**
   * Builds a child element with the string contained in the "value" attribute
   * vs. the text contents of the element.
   * @param doc   The document to use.
   * @param strName  The name of the element
   * @param value The value of the element as a String
   * @return The created <code>Element</code>.
   */
  public static final Element buildValueElement(final Document doc,
                                                final String strName,
                                                final String value)
  {
    if (strName == null || strName.length() == 0)
    {
      return null;
    }

    final Element element = doc.createElement(strName);

    // Unlike buildElement, a null value still sets the attribute, to "", so the attribute is
    // always present.
    if (value != null)
    {
      element.setAttribute(STR_XML_ATTR_VALUE, replaceXmlControlCharactersWithSpace(value));
    }
    else
    {
      element.setAttribute(STR_XML_ATTR_VALUE, "");
    }

    return element;
  }

  /**
   * Builds a child element with the string contained in the "value" attribute
   * vs. the text contents of the element.  This function then appends the
   * created element to a parent node.
   * @param doc   The document to use.
   * @param parent  The element to append to.
   * @param strName  The name of the element.
   * @param value The value of the element as a String.
   * @return The created child <code>Element</code>.
   */
  public static final Element buildChildValueElement(final Document doc,
                                                     final Element parent,
                                                     final String strName,
                                                     final String value)
  {
    final Element child = buildValueElement(doc, strName, value);
    if (child != null)
    {
      parent.appendChild(child);
    }
    return child;
  }

  /**
   * Set the value of an attribute on an element using the given string.  String
   * can be an empty string or a String.
   * @param element  The element to set attribute on.
   * @param strAttribute  The attribute to set.
   * @param strValue  The value to set on the attribute.
   */
  public static final void setAttribute(final Element element,
                                        final String strAttribute,
                                        final String strValue)
  {
    if (strValue != null)
    {
      element.setAttribute(strAttribute, replaceXmlControlCharactersWithSpace(strValue));
    }
    else
    {
      element.setAttribute(strAttribute, "");
    }
  }

  public static final void setAttributeNS(final Element element,
                                          final String namespaceURI,
                                          final String qualifiedName,
                                          final String strValue)
  {
    if (strValue != null)
    {
      element.setAttributeNS(namespaceURI, qualifiedName,
          replaceXmlControlCharactersWithSpace(strValue));
    }
    else
    {
      element.setAttributeNS(namespaceURI, qualifiedName, "");
    }
  }

  public static final Element getFirstNamedElement(final Element element,
                                                   final String strName)
  {
    final NodeList nodeList = element.getElementsByTagName(strName);
    // getElementsByTagName searches all descendants in document order, so this can return a nested
    // grandchild; item(0) gives null when none match.
    return (Element)nodeList.item(0);
  }

  public static Element findElementByName(Element element, String strName)
  {
    Element target = null;
    // The element itself is returned when its own name matches, before descendants are searched.
    if(StringUtil.isEqual(element.getNodeName(), strName))
    {
      target = element;
    }
    else
    {
      target = XmlUtil.getFirstNamedElement(element, strName);
    }
    return target;
  }

  /*
   * Get the first found child element, by name.
   */
  public static final Element getFirstNamedElement(final Element element,
                                                   final String strName,
                                                   final boolean recurse)
  {
    if (recurse)
    {
      return getFirstNamedElement(element, strName);
    }

    final NodeList nodeList = element.getChildNodes();
    Node node = null;

    // Only direct children are scanned; the first matching element wins, null if none.
    for (int i = 0; i < nodeList.getLength(); i++)
    {
      node = nodeList.item(i);
      if (node.getNodeType() == Node.ELEMENT_NODE
          && node.getNodeName().equals(strName))
      {
        return (Element)node;
      }
    }

    return null;
  }

  public static final String getElementValue(final Element element)
  {
    final StringBuilder strValue = new StringBuilder();
    Node node = null;

    final NodeList nodeList = element.getChildNodes();
    for (int nLoop = 0; nLoop < nodeList.getLength(); nLoop++)
    {
      node = nodeList.item(nLoop);
      switch (node.getNodeType())
      {
        case Node.CDATA_SECTION_NODE :
        case Node.TEXT_NODE :
        {
          strValue.append(node.getNodeValue());
          break;
        }
        case Node.ENTITY_REFERENCE_NODE :
        {
          // Only the first child of an entity reference is read; a reference with no children
          // makes tempNode null and this throws.
          final Node tempNode = node.getChildNodes().item(0);
          strValue.append(tempNode.getNodeValue());
          break;
        }
        default : {
          break;
        }
      } // end switch
    } // for

    // Text and CDATA pieces are joined and then trimmed, so leading and trailing whitespace,
    // including newlines, is lost.
    return strValue.toString().trim();
  }

  /**
   * Get the value of an elements sub element value.   This function
   * finds the named element and returns it's value.
   * @param strName  the name of the sub element.
   * @return The value of the named sub-element or "" if not found.
   */
  public static final String getElementValue(final Element element,
                                       final String strName)
  {
    final Element findElement = getFirstNamedElement(element, strName);
    if (findElement != null)
    {
      return getElementValue(findElement);
    }
    return "";
  }

  /**
   * Get the value of the element.  This function
   * gets the value from the desired element value, "value" attribute.
   * @param element The element to get the text out of.
   * @return The value of the element, "" if not found.
   */
  public static final String getValueElementValue(final Element element)
  {
    final String tmp = element.getAttribute(STR_XML_ATTR_VALUE);
    // DOM getAttribute returns "" for a missing attribute, so a missing and an empty "value" look
    // the same.
    if (tmp != null)
    {
      return tmp.trim();
    }

    return "";
  }

  /**
   * Get the value of an elements sub element value.  This function
   * finds the named element and returns it's value.
   * @param element  The element to get the sub element value out of.
   * @param strName  The name of the sub element.
   * @return The value of the named sub-element or "" if not found.
   */
  public static final String getValueElementValue(final Element element,
                                                  final String strName)
  {
    final Element findElement = getFirstNamedElement(element, strName);
    if (findElement != null)
    {
      return getValueElementValue(findElement);
    }
    return "";
  }

  /**
   * Returns an Array of all values from the child nodes
   * in element whose nodeName equals childNodeName
   */
  public static final String[] getValueElementValues( Element element,
      String childNodeName )
  {
    NodeList list = element.getElementsByTagName( childNodeName );
    // One slot per matching descendant; a slot stays null if its node is not an element, though
    // tag-name lists hold only elements.
    String[] vals = new String[list.getLength()];

    for( int i = 0; i < list.getLength(); i++ )
    {
      if( list.item( i ).getNodeType() == Node.ELEMENT_NODE )
      {
        Element l = (Element)list.item( i );
        vals[i] = l.getAttribute( STR_XML_ATTR_VALUE );
      }
    }

    return vals;
  }

  /**
   * Returns a Properties object populated with name-value elements in the
   * given element.  The element should be formatted as:
   * <pre>
   * &lt;property name="name" value="value"/&gt;
   * </pre>
   */
  public static final Properties getProperties( Element element )
  {
    Properties props = new Properties();
    NodeList list = element.getElementsByTagName( XML_ATTR_PARAM );

    for( int i = 0; i < list.getLength(); i++ )
    {
      if( list.item( i ).getNodeType() == Node.ELEMENT_NODE )
      {
        Element l = (Element)list.item( i );
        String name = l.getAttribute( XML_ATTR_NAME );
        String value = l.getAttribute( STR_XML_ATTR_VALUE );
        // Descendants are included and a repeated name keeps the last value; elements without a
        // name attribute land under "".
        props.setProperty( name, value );
      }
    }

    return props;
  }

  /**
   * Returns a Properties object populated with name-value elements named
   * childNodeName in the given element.  Each such element should be formatted as:
   * <pre>
   * &lt;childNodeName name="name" value="value"/&gt;
   * </pre>
   */
  public static final Properties getProperties( Element element,
      String childNodeName )
  {
    Properties props = new Properties();
    NodeList list = element.getElementsByTagName( childNodeName );

    for( int i = 0; i < list.getLength(); i++ )
    {
      if( list.item( i ).getNodeType() == Node.ELEMENT_NODE )
      {
        Element l = (Element)list.item( i );
        String name = l.getAttribute( XML_ATTR_NAME );
        String value = l.getAttribute( STR_XML_ATTR_VALUE );
        // Same rules as above: nested matches count and later duplicates overwrite earlier ones.
        props.setProperty( name, value );
      }
    }

    return props;
  }




  /*
   * merge two nodelists into one
   * return a vector of nodes
   */
  public static final Vector<Node> mergeNodeLists(NodeList nl1, NodeList nl2)
  {
    // Order is all of nl1 then all of nl2; nodes present in both appear twice.
    final Vector<Node> vectNodes = new Vector<Node>();
    for (int nLoop = 0; nLoop < nl1.getLength(); nLoop++)
    {
      vectNodes.addElement(nl1.item(nLoop));
    }

    for (int nLoop = 0; nLoop < nl2.getLength(); nLoop++)
    {
      vectNodes.addElement(nl2.item(nLoop));
    }

    return vectNodes;
  }

  /*
   * returns the standard output format
   */
  public static final OutputFormat getStandardOutputFormat()
  {
    final OutputFormat of = new OutputFormat();
    of.setIndenting(true);
    of.setIndent(1);
    of.setLineWidth(120);
    // Preserving space keeps text content untouched while indenting one space per level; lines
    // wrap at 120 columns.
    of.setPreserveSpace(true);

    return of;
  }

  public static final void createFileFromDoc(final String strFileName,
      final Document document)
    throws IOException
  {
    final OutputFormat of = getStandardOutputFormat();
    final File docFile = new File(strFileName);
    // Parent directories are created first so that a path in a not yet existing folder can be
    // written.
    FileUtilEx.mkdirs(docFile.getParentFile());
    final FileOutputStream fos = new FileOutputStream(docFile);
    final XMLSerializer xmlSerial = new XMLSerializer(fos, of);

    xmlSerial.serialize(document);
    // The stream is closed only when serialize returns normally; if it throws, the file handle
    // stays open.
    fos.close();
  }

  /**
   * Serializes the document to a string, including the XML declaration.
   * @param document
   * @return String
   * @throws IOException
   */
  public final static String createStringFromDoc(final Document document)
    throws IOException
  {
    return createStringFromDoc(document, true);
  }

  /**
   * Adds the header to string if set to true.
   * @param document The created document that will be serialized.
   * @param bWithHeader set to true if the header is to be added.
   * @return The stringified document.
   * @throws IOException
   */
  public final static String createStringFromDoc(final Document document, final boolean bWithHeader)
    throws IOException
  {
    // output params
    final OutputFormat of = getStandardOutputFormat();
    of.setOmitXMLDeclaration( ! bWithHeader );

    final ByteArrayOutputStream os = new ByteArrayOutputStream();
    final XMLSerializer xmlSerial = new XMLSerializer(os, of);

    // serialize document and get xml string into byte array
    xmlSerial.serialize(document);

    // toString() decodes with the platform default charset, while the serializer's OutputFormat
    // does not set one here; non-ASCII text can be altered when the two differ.
    // createEncodedStringFromDoc lets the caller choose the decoding charset.
    return os.toString();
  }

  /**
   * Adds the header to string if set to true, using a particular encoding.
   * @param document The created document that will be serialized.
   * @param bWithHeader set to true if the header is to be added.
   * @return The stringified document.
   * @throws IOException
   */
  public static final String createEncodedStringFromDoc(
      final Document document, final boolean bWithHeader, final String enc)
    throws IOException
  {
    // output params
    final OutputFormat of = getStandardOutputFormat();
    of.setOmitXMLDeclaration( !bWithHeader );

    final ByteArrayOutputStream os = new ByteArrayOutputStream();
    final XMLSerializer xmlSerial = new XMLSerializer(os, of);

    // serialize document and get xml string into byte array
    xmlSerial.serialize(document);

    // enc only chooses how the bytes are decoded; the serializer's own output encoding is not set
    // to enc, so both must agree for non-ASCII text to survive.
    return os.toString(enc);
  }

  /**
   * Serializes a document and decodes the bytes with the given enc.
   */
  public static final String createEncodedStringFromDoc(
      final Document document, final String enc)
    throws IOException
  {
    return createEncodedStringFromDoc(document, true, enc);
  }

  public static final Document createDocFromFile(final String strFileName)
    throws FileNotFoundException, IOException, SAXException
  {
    Document document = null;
    document = NonValidatingDOMParser.doParse(
        new InputSource("file:///" + strFileName));

    return document;
  }

  /**
   * Creates a Document from the contents of an InputStream.
   * @param is  The input stream to create document from.
   * @return The created Document.
   * @throws IOException  If unable to read or parser the XML.
   * @throws SAXException  If unable to parse the XML.
   */
  public static final Document createDocFromInputStream(InputStream is)
    throws IOException, SAXException
  {
    Document document = null;

    // an InternalError raised while parsing is reported as an IOException
    try
    {
      document = NonValidatingDOMParser.doParse(new InputSource(is));
    }
    catch( InternalError e )
    {
      IOUtil.silentClose(is);
      String msg = e.getMessage();
      // Only an InternalError whose message mentions "processing event" becomes an IOException;
      // any other InternalError is rethrown as is. The stream is closed in both cases, but on
      // normal success or on IOException/SAXException it is left for the caller to close.
      if( msg != null && msg.contains( "processing event" ) )
      {
        throw new IOException( "Unable to parse provided InputStream.", e );
      }
      else
      {
        throw e;
      }
    }

    return document;
  }

  /**
   * Create a Document from a String.
   * @param value  The valid document xml string to create doc from.
   * @return Document  The created document.
   * @throws IOException
   * @throws SAXException
   */
  public final static Document createDocFromString(String value)
    throws IOException, SAXException
  {
    Document document = null;
    final InputSource inputSrc = new InputSource(new StringReader(value));
    document = NonValidatingDOMParser.doParse(inputSrc);

    return document;
  }

  /**
   * Formats a date according to format.
   * @param cal The Calendar object to be formatted in String format.
   * @return the formatted date, or "" if cal is null.
   */
  public static String formatDate(Calendar cal)
  {
    if (cal != null)
    {
      return getDateFormat().format(cal.getTime());
    }
    return "";
  }

  /**
   * Formats a date in UTC format.
   * @param cal The Calendar object to be formatted in String format.
   * @return the formatted date, or "" if cal is null.
   */
  public static String formatCanonicalUTCDate(Calendar cal)
  {
    if (cal != null)
      return getCanonicalUTCDateFormat().format(cal.getTime());
    return "";
  }



  /**
   * Parses a date according to format.
   * @param strCal The date to be parsed.
   * @param defValue A default value returned if unable to parse date.
   * @return Calendar object with milliseconds cleared, or defValue.
   */
  public static Calendar parseDate(String strCal, Calendar defValue)
  {
    try
    {
      final Calendar cal = Calendar.getInstance();
      final Date date = getDateFormat().parse(strCal);
      cal.setTime(date);
      // Milliseconds are cleared so a value that round-trips through formatDate (which has second
      // precision) compares equal to the parsed Calendar.
      cal.set(Calendar.MILLISECOND, 0);
      return cal;
    }
    catch (Exception e)
    {
    }

    return defValue;
  }

  /**
   * Parses a date according to format.
   * @param strCal The date to be parsed.
   * @return Calendar object, or the current time if unable to parse.
   */
  public static Calendar parseDate(String strCal)
  {
    return parseDate(strCal, Calendar.getInstance());
  }

  /**
   * Parses a string and turns it into an integer.
   * @param val The string to convert to integer.
   * @param defValue A default value returned if unable to parse int.
   * @return parsed integer or defValue if error occurs.
   */
  public static int parseInteger(String val, int defValue)
  {
    return parseIntegerEx(val, defValue);
  }

  /**
   * Parses a string and turns it into an Integer.
   * @param val The string to convert to Integer.
   * @param defValue A default value returned if unable to parse int.
   * @return parsed integer or defValue if error occurs.
   */
  public static Integer parseIntegerEx(String val, Integer defValue)
  {
    try
    {
      // Any failure, including null, blank, surrounding spaces or overflow, returns defValue; a
      // null defValue can then fail when unboxed by parseInteger.
      return Integer.parseInt(val);
    }
    catch (Exception e)
    {
    }

    return defValue;
  }

  /**
   * Parses a string and turns it into an integer.
   * @param val The string to convert to integer.
   * @return parsed integer or 0 if error occurs.
   */
  public static int parseInteger(String val)
  {
    return parseInteger(val, 0);
  }

  /**
   * Parses a string and turns it into a long.
   * @param val The string to convert to long.
   * @param defValue A default value returned if unable to parse long.
   * @return parsed long or defValue if error occurs.
   */
  public static long parseLong(String val, long defValue)
  {
    try
    {
      return Long.parseLong(val);
    }
    catch (Exception e)
    {
    }

    return defValue;
  }

  /**
   * Parses a string and turns it into a long.
   * @param val The string to convert to long.
   * @return parsed long or 0 if error occurs.
   */
  public static long parseLong(String val)
  {
    return parseLong(val, 0l);
  }

  /**
   * Parses a string and turns it into a double.
   * @param val The string to convert to double.
   * @param defValue A default value returned if unable to parse double.
   * @return parsed double or defValue if error occurs.
   */
  public static double parseDouble(String val, double defValue)
  {
    try
    {
      return Double.parseDouble(val);
    }
    catch (Exception e)
    {
    }

    return defValue;
  }

  /**
   * Parses a string and turns it into a double.
   * @param val The string to convert to double.
   * @return parsed double or 0.0 if error occurs.
   */
  public static double parseDouble(String val)
  {
    return parseDouble(val, 0.0d);
  }

  /**
   * Parses a string and turns it into a float.
   * @param val The string to convert to float.
   * @param defValue A default value returned if unable to parse float.
   * @return parsed float or defValue if error occurs.
   */
  public static float parseFloat(String val, float defValue)
  {
    try
    {
      return Float.parseFloat(val);
    }
    catch (Exception e)
    {
    }

    return defValue;
  }

  /**
   * Parses a string and turns it into a float.
   * @param val The string to convert to float.
   * @return parsed float or 0.0 if error occurs.
   */
  public static float parseFloat(String val)
  {
    return parseFloat(val, 0.0f);
  }

  /**
   * Parses a string and returns true if the string represents a positive
   * representation of a boolean.
   * @param val The string to convert to boolean.
   * @return a boolean value that the string represented.
   */
  public static boolean parseBoolean(String val, boolean defValue)
  {
    if (val != null)
    {
      // "1" is compared case-sensitively like the rest; only "false" yields false explicitly, so
      // "no", "0" or "off" return defValue.
      if ((val.equalsIgnoreCase("true")) ||
          (val.equalsIgnoreCase("Y")) ||
          (val.equals("1")) ||
          (val.equalsIgnoreCase("yes")) ||
          (val.equalsIgnoreCase("on")))
      {
        return true;
      }
      else if (val.equalsIgnoreCase("false"))
      {
        return false;
      }
    }

    return defValue;
  }

  /**
   * Parses a string and returns true if the string represents a positive
   * representation of a boolean.
   * @param val The string to convert to boolean.
   * @return a boolean value that the string represented.
   */
  public static boolean parseBoolean(String val)
  {
    return parseBoolean(val, false);
  }

  /**
   * Returns the attribute value or "".
   * @param atts Attibutes object to ask for the requested attribute.
   * @param strName Name of the attribute to ask for it's value.
   * @return String representing the value the attribute has.
   */
  public static String getAttributeValue(Attributes atts, String strName)
  {
    return getAttributeValue(atts, strName, "");
  }

  /**
   * Returns the attribute value or "".
   * @param atts Attibutes object to ask for the requested attribute.
   * @param strName Name of the attribute to ask for it's value.
   * @param strDefValue value to return if can't find requested value.
   * @return String representing the value the attribute has.
   */
  public static String getAttributeValue(Attributes atts, String strName,
    String strDefValue)
  {

    String value = strDefValue;
    // getIndex returns -1 for an absent attribute; a present but empty attribute returns "", not
    // the default.
    final int pos = atts.getIndex(strName);
    if (pos > -1)
    {
      value = atts.getValue(pos);
    }
    return value;
  }

  /**
   *
   * @param container Container that will generate the correct Id object.
   * @param dataType DataType to use to generate correct Id.
   * @param val String to make into a correct Id object.
   * @param defValue Returned Id if unable to generate correct Id object.
   * @return Generated Id object.
   * @throws PersistenceException
   */
  public static Id parseId(Container container, DataType dataType,
    String val, Id defValue) throws PersistenceException
  {
    if ((val == null) || (val.length() == 0))
    {
      return defValue;
    }

    // String versions of unset Ids must be treated as unset Ids.
    if( val.equals( UNSET_ID_STR ) )
    {
      return Id.UNSET_ID;
    }

    return container.generateId(dataType, val);
  }

  public static Id parseId(Container container, DataType dataType, String val)
    throws PersistenceException
  {
    return parseId(container, dataType, val, Id.UNSET_ID);
  }

  /**
   *
   * @param val String naming a public static field of the BbEnum class.
   * @param enumClass the BbEnum class to use to generate the correct BbEnum.
   * @param defValue Returned BbEnum if unable to create a BbEnum object.
   * @return BbEnum object generated.
   */
  public static BbEnum parseBbEnum(String val, Class<?> enumClass, BbEnum defValue)
  {
    if ((val == null) || (val.length() == 0))
    {
      return defValue;
    }

    // use reflection
    try
    {
      // getField finds only public fields, so val must match a public field name exactly and
      // case-sensitively; a missing or non-BbEnum field returns defValue.
      Field field = enumClass.getField(val);
      BbEnum _enum = (BbEnum)field.get(null);
      return _enum;
    }
    catch (Exception e)
    {
      return defValue;
    }
  }

  /**
   *
   * @param val String to make into a correct BbEnum object.
   * @param enumClass the BbEnum class to use to generate the correct BbEnum.
   * @return BbEnum object generated, or null if unable to create one.
   */
  public static BbEnum parseBbEnum(String val, Class<?> enumClass)
  {
    return parseBbEnum(val, enumClass, null);
  }

  /**
   * @param val - enum to write
   * @return external string representation for BbEnum
   */
  public static String writeBbEnum(BbEnum val)
  {
    if (val != null)
    {
      try
      {
        Field[] fields = val.getClass().getFields();
        for(Field field : fields)
        {
          // Identity comparison against each public field's value; the first matching field name
          // is used, and "" means no field holds this instance.
          if(field.get(val) == val)
            return field.getName();
        }
        return "";
      }
      catch (Exception e)
      {
        return "";
      }
    }
    return "";
  }

  public static <T extends Enum<T>> T parseEnum(String str, Class<T> tClass)
  {
    // Unlike the three-argument form, no trimming or default: a null or unknown name throws.
    return Enum.valueOf(tClass, str);
  }

  /**
   * Parse a string into an enum value, or fall back to the provided default value.
   *
   * @param str the string to parse into an enum value name
   * @param tClass the class defining the enum type
   * @param defaultT the default value to fall back upon
   * @param <T> the enum type to convert to
   * @return the resultant enum value, or <code>defaultT</code> if the parse failed.
   */
  public static <T extends Enum<T>> T parseEnum(String str, Class<T> tClass, T defaultT)
  {
    // The input is trimmed before lookup, so " RED " matches RED.
    if(str == null || (str = str.trim()).length() == 0)
    {
      return defaultT;
    }

    try
    {
      return Enum.valueOf(tClass, str);
    }
    catch(Throwable t)
    {
      // Thread death is checked first so that it is not swallowed along with ordinary failures.
      ExceptionUtil.checkForThreadDeath(t);
      return defaultT;
    }
  }

  public static String writeEnum(final Enum<?> val)
  {
    return val == null ? "" : val.name();
  }

  /**
   *
   * @param value
   * @return String true if value is true, false otherwise
   */
  public static String writeBoolean(boolean value)
  {
    return value ? "true" : "false";
  }

  /**
   *
   * @return Unique String to be used for key.
   */
  public static String createKey()
  {
    String s;
    synchronized (lock)
    {
      // Post-increment under the lock: the first key is "10000", then "10001", and so on. The
      // counter is an int and wraps to negative values after Integer.MAX_VALUE keys, so keys are
      // unique only until that wrap and only within one class loader.
      s = Integer.toString(count++); //return a counter of objects created
    }
    return s;
  }

  /**
   * Determines if the character is valid according to the XML specification.
   *
   * @param chr The character to "validate".
   * @return A boolean value of <code>true</code> if the character is a valid character
   *         according to section 2.2 of the W3C Recommendation for XML 1.0; otherwise,
   *         should return a value of <code>false</code>.
   */
  public static boolean isValidXmlChar(int chr)
  {
    /*
     * Section 2.2 Relevant Definitions:
     *
     * Character:
     *  [2] Char ::= #x9 | #xA | #xD | [#x20-#xD7FF] | [#xE000-#xFFFD] | [#x10000-#x10FFFF]
     *
     * Decimal equivalents:
     *           #x20 = #d32, and
     *     [#x10000]  = #d65536
     * So, we're saying the range is from [#d32-#d55295] | [#d57344-#d65533] |
     *                                   [#d65536-#d1114111]
     *
     * Code points D800-DFFF and FFFE and FFFF are therefore treated as invalid.
     */

    return chr == 0x9 || chr == 0xA || chr == 0xD || (chr >= 0x20 && chr <= 0xD7FF)
        || (chr >= 0xE000 && chr <= 0xFFFD) || (chr >= 0x10000 && chr <= 0x10FFFF);
  }

  public static String replaceInvalidXmlCharacters(final String src, final char with)
  {
    if(src == null || "".equals(src))
    {
      return src;
    }

    char[] tmp = src.toCharArray();
    boolean charsRemoved = false;
    for(int i = 0; i < tmp.length; i++)
    {
      // Tests single UTF-16 chars, so both halves of a surrogate pair (0xD800-0xDFFF) are invalid
      // here and get replaced, even when together they form a valid supplementary character; e.g.
      // one emoji becomes two copies of with.
      if(!isValidXmlChar(tmp[i]))
      {
        charsRemoved = true;
        tmp[i] = with;
      }
    }

    // The input instance itself is returned when nothing was replaced, avoiding a copy; null and
    // "" are also returned unchanged.
    if(charsRemoved)
    {
      return new String(tmp);
    }
    else
    {
      return src;
    }
  }

  /**
   * Replaces ISO control characters other than tab, newline and carriage
   * return with spaces
   *
   * @param src - the string to replace characters in; null returns null
   * @return a String which is a copy of 'src' with control characters replaced with spaces
   */
  public static String replaceXmlControlCharactersWithSpace(final String src)
  {
    return replaceXmlControlCharacters(src, ' ');
  }

  /**
   * Replaces ISO control characters other than tab, newline and carriage
   * return with the specified character
   *
   * @param src - the string to replace characters in; null returns null
   * @return a String which is a copy of 'src' with control characters replaced with the specified char
   */
  public static String replaceXmlControlCharacters(final String src, final char with)
  {
    if(src == null)
    {
      return null;
    }

    char[] tmp = src.toCharArray();
    for(int i = 0; i < tmp.length; i++)
    {
      /*
       * Allowed characters for XML 1.0 are
       * #x9 | #xA | #xD | [#x20-#xD7FF] | [#xE000-#xFFFD] | [#x10000-#x10FFFF]
       * The control characters [#x0-#x8], [#xB-#xC] and [#xE-#x1F] are not allowed
       * and are covered by the isISOControl test.
       */
      if(Character.isISOControl(tmp[i]))
      {
        switch(tmp[i])
        {
          case 0xA:
          case 0xD:
          case 0x9: break; //non-entirely-useless whitespace characters
          default: tmp[i] = with;
        }
      }
    }

    // Always allocates a new String, unlike replaceInvalidXmlCharacters, even when nothing
    // changed.
    return new String(tmp);
  }


  private static SimpleDateFormat getDateFormat()
  {
    if(null == _sdf)
      initializeDateFormatter();

    return _sdf;
  }

  private static SimpleDateFormat getCanonicalUTCDateFormat()
  {
    if(null == _csdf)
      initializeCanonicalDateFormatter();

    return _csdf;
  }


  /**
   * Double-checked lazy init: the unsynchronized null check in getDateFormat is repeated here
   * under the class lock, so two racing callers cannot both assign. The formatter is then shared
   * by all threads, and SimpleDateFormat keeps parse and format state in the instance.
   */
  private static synchronized void initializeDateFormatter()
  {
    if(null == _sdf)
      _sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
  }

  private static synchronized void initializeCanonicalDateFormatter()
  {
    if(null == _csdf)
    {
      // The 'Z' is a quoted literal, not a zone pattern, so the text is only correct because the
      // formatter's zone is set to GMT+0 below; dropping that line would print local time with a
      // UTC marker.
      _csdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
      _csdf.setTimeZone(TimeZone.getTimeZone("GMT+0"));
    }
  }

  /**
   * Checks whether an XML file is well formed.
   * @param xmlFile
   * @return true if the file can be read to the end, false if the parser
   *         reports an XMLStreamException
   * @throws IOException
   * @throws XMLStreamException
   */
  public static boolean isWellFormed(final File xmlFile) throws IOException, XMLStreamException
  {
    boolean isWellFormed = true;
    XMLStreamReader xmlStream = null;
    FileInputStream fileStream = null;

    try
    {
      final XMLInputFactory xmlFact = XMLInputFactory.newInstance();

      // DTD processing is disabled to prevent XXE attacks.
      xmlFact.setProperty(XMLInputFactory.SUPPORT_DTD, false);
      fileStream = new FileInputStream(xmlFile);
      xmlStream = xmlFact.createXMLStreamReader(fileStream);

      // this will raise XMLStreamException if file is "badly" formatted
      while (xmlStream.hasNext())
      {
        xmlStream.next();
      }
    }
    catch (XMLStreamException e)
    {
      isWellFormed = false;
    }
    finally
    {
      if (xmlStream != null)
      {
        // The reader is closed before the underlying stream because closing an XMLStreamReader
        // does not close the stream it was built on.
        xmlStream.close();
      }
      if (fileStream != null)
      {
        IOUtil.silentClose(fileStream);
      }
    }

    return isWellFormed;
  }
}
