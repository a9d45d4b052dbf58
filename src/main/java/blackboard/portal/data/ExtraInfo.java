package blackboard.portal.data;

import blackboard.platform.log.LogServiceFactory;
import blackboard.util.Base64Codec;
import blackboard.xml.XmlUtil;

import org.apache.xerces.dom.DOMImplementationImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This object provides functionality to store and retrieve extra information
 * to and from the database.
 * 
 */
public class ExtraInfo
{
  /**
   * Object properties are read back only when they are made of the JDK's value and collection
   * classes; any other class leaves the property out.
   */
  private static final ObjectInputFilter OBJECT_FILTER = ObjectInputFilter.Config
      .createFilter("java.lang.*;java.util.*;java.math.*;!*");

  private final Map<String, Object> _htExtraInfo;

  public ExtraInfo()
  {
    _htExtraInfo = new Hashtable<String, Object>();
  }

  /**
   * Gets the value for a given key.
   * 
   * @param key
   * @return
   */
  public String getValue(String key)
  {
    return (String) getObjectValue(key);
  }

  /**
   * Sets value for a given key.
   * 
   * @param key
   * @param value
   */
  public void setValue(String key, String value)
  {
    setObjectValue(key, value);
  }

  /**
   * Gets an object
   * 
   * @param key
   * @return
   * @deprecated
   */
  @Deprecated
  public Object getObjectValue(String key)
  {
    return _htExtraInfo.get(key);
  }

  /**
   * Sets an object
   * @param key
   * @param value
   * @deprecated
   */
  @Deprecated
  public void setObjectValue(String key, Object value)
  {
    _htExtraInfo.put(key, value);
  }
  
  /**
   * Clears a single entry for a given key.
   * @param key
   */
  public void clearEntry(String key)
  {
    _htExtraInfo.remove(key);
  }

  /**
   * Clears ALL keys stored in extra info.
   */
  public void clearAll()
  {
    _htExtraInfo.clear();
  }

  /**
   * Returns an ExtraInfo representing an extra info stored in an XML
   * Element.
   * 
   * @param elem
   * @return
   */
  public static ExtraInfo fromElement(Element elem)
  {
    ExtraInfo extraInfo = new ExtraInfo();

    NodeList nodes = elem.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++)
    {
      try
      {
        Node node = nodes.item(i);
        if (node.hasAttributes())
        {
          Element element = (Element) node;
          String key = element.getAttribute("key");
          String type = element.getAttribute("type");
          String value = XmlUtil.getElementValue(element);

          if (!type.equalsIgnoreCase("string"))
          {
            InputStream is = new ByteArrayInputStream(Base64Codec.decodeString(value));
            ObjectInputStream objInputStream = new ObjectInputStream(is);
            objInputStream.setObjectInputFilter(OBJECT_FILTER);
            extraInfo._htExtraInfo.put(key, objInputStream.readObject());
          }
          else
          {
            extraInfo._htExtraInfo.put(key, value);
          }
        }
      }
      catch (Exception e)
      {
        // someone put something in extra info that we can't parse, just ignore
        // it
        continue;
      }
    }
    return extraInfo;
  }

  /**
   * Returns an ExtraInfo object representing the XML string.
   * 
   * @param string
   * @return
   */
  public static ExtraInfo fromExternalString(String string)
  {
    try
    {
      Document document = XmlUtil.createDocFromString(string);
      return fromElement(document.getDocumentElement());
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError("", e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns an XML string representing this object
   * 
   * @return
   */
  public String toExternalString()
  {
    try
    {
      return XmlUtil.createEncodedStringFromDoc(toXmlDocument(), "UTF-8");
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError("", e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns an XML element representing this ExtraInfo object
   * 
   * @param document
   * @return
   */
  public Element toXmlElement(Document document)
  {
    try
    {
      Element rootElement = document.createElement("ExtraInfo");

      for (Map.Entry<String, Object> entry : _htExtraInfo.entrySet())
      {
        String key = entry.getKey();
        Object value = entry.getValue();

        String typeAttribute = null;
        String encodedValue = null;
        if (value instanceof String)
        {
          typeAttribute = "String";
          encodedValue = value.toString();
        }
        else
        {
          typeAttribute = "Object";

          ByteArrayOutputStream bytOstream = new ByteArrayOutputStream();
          ObjectOutputStream objOstream = new ObjectOutputStream(bytOstream);
          objOstream.writeObject(value);
          objOstream.flush();
          objOstream.close();
          try
          {
            encodedValue = Base64Codec.encode(bytOstream.toByteArray());
          }
          catch (Exception e)
          {
            throw new RuntimeException(e);
          }
        }

        Element currentElement = XmlUtil.buildChildElement(document, rootElement, "property", encodedValue);
        currentElement.setAttribute("key", key);
        currentElement.setAttribute("type", typeAttribute);
      }
      return rootElement;
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns an XML Document object representing this ExtraInfo
   * 
   * @return
   */
  public Document toXmlDocument()
  {
    try
    {
      Document document = DOMImplementationImpl.getDOMImplementation().createDocument(null, "ExtraInfo", null);
      Element rootElement = document.getDocumentElement();

      for (Map.Entry<String, Object> entry : _htExtraInfo.entrySet())
      {
        String key = entry.getKey();
        Object value = entry.getValue();

        String typeAttribute = null;
        String encodedValue = null;
        if (value instanceof String)
        {
          typeAttribute = "String";
          encodedValue = value.toString();
        }
        else
        {
          typeAttribute = "Object";

          ByteArrayOutputStream bytOstream = new ByteArrayOutputStream();
          ObjectOutputStream objOstream = new ObjectOutputStream(bytOstream);
          objOstream.writeObject(value);
          objOstream.flush();
          objOstream.close();
          try
          {
            encodedValue = Base64Codec.encode(bytOstream.toByteArray());
          }
          catch (Exception e)
          {
            throw new RuntimeException(e);
          }
        }

        Element currentElement = XmlUtil.buildChildElement(document, rootElement, "property", encodedValue);
        currentElement.setAttribute("key", key);
        currentElement.setAttribute("type", typeAttribute);
      }
      return document;
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }
  
  /**
   * Returns all keys into this extra info object
   * 
   * @return
   */
  public Set<String> getKeys()
  {
    return _htExtraInfo.keySet();
  }
  
  /**
   * Clears all extra info starting with the given key.
   * 
   * This assumes we're using [subkey].[courseid] as well as simple values
   * @param subKey
   */
  public void clearAllStartingWith(String subKey)
  {
    Iterator<String> iter = _htExtraInfo.keySet().iterator();
    
    while (iter.hasNext())
    {
      if (iter.next().startsWith(subKey))
      {
        iter.remove();
      }
    }
  }
}
