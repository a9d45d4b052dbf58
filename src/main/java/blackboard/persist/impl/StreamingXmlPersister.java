package blackboard.persist.impl;

import blackboard.data.BbObject;
import blackboard.data.Identifiable;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.contentsystem.manager.MetadataManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.xml.XmlStreamWriteUtil;
import blackboard.xml.XmlUtil;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

/**
 * {@link XmlPersister} implementation for streaming XML marshalling using the
 * StAX parser.
 *
 */
public class StreamingXmlPersister implements XmlPersister<StreamingXmlElement>
{
  /**
   * Supplies the date, id and mapped-id output; this class only forwards those calls to it with
   * the shared writer.
   */
  private BaseXmlPersister _persister;
  /**
   * Every method writes through this one writer, so calls must arrive in document order; nesting
   * follows call order, not the element arguments passed in.
   */
  private XMLStreamWriter _writer;

  /**
   * @param persister The base persister implementation.
   * @param writer The stream writer.
   */
  public StreamingXmlPersister(BaseXmlPersister persister, XMLStreamWriter writer)
  {
    _persister = persister;
    _writer = writer;
  }

  /**
   * {@inheritDoc}
   * @throws XMLStreamException if an error occurs writing the element.
   */
  public StreamingXmlElement start(String root) throws XMLStreamException
  {
    // The returned element is what end() checks, so callers must keep it and close it exactly
    // once.
    StreamingXmlElement element = new StreamingXmlElement(root);
    _writer.writeStartElement(element.getName());
    return element;
  }

  /**
   * {@inheritDoc}
   * @throws XMLStreamException if an error occurs writing the element.
   */
  public void end(StreamingXmlElement element) throws XMLStreamException
  {
    // A second end() on the same element throws here instead of silently closing whichever element
    // is open on the writer.
    if (element.isLive())
    {
      _writer.writeEndElement();
      element.setLive(false);
    }
    else
    {
      throw new XMLStreamException("Element " + element.getName() + " was already terminated.");
    }
  }

  /**
   * {@inheritDoc}
   * @throws XMLStreamException if an error occurs.
   */
  public StreamingXmlElement addAttribute(StreamingXmlElement element, String name, String value)
    throws XMLStreamException
  {
    return addAttribute(element, name, value, true);
  }

  /**
   * {@inheritDoc}
   * @throws XMLStreamException if an error occurs.
   */
  public StreamingXmlElement addAttribute(StreamingXmlElement element, String name, String value,
    boolean close) throws XMLStreamException
  {
    // An "attribute" is written as a nested element with a single value attribute, not as an XML
    // attribute of the parent element.
    StreamingXmlElement attribute = new StreamingXmlElement(name);
    _writer.writeStartElement(attribute.getName());
    // A null value is written as an empty value attribute, so the element always carries one.
    if (value != null)
    {
      _writer.writeAttribute("value", value);
    }
    else
    {
      _writer.writeAttribute("value", "");
    }
    // With close false the element stays open; the caller must later pass the returned element to
    // end().
    if (close)
    {
      end(attribute);
    }
    return attribute;
  }

  /**
   * {@inheritDoc}
   * @throws XMLStreamException if an error occurs.
   */
  public StreamingXmlElement addChild(StreamingXmlElement element, String childName, String value)
    throws XMLStreamException
  {
    return addChild(element, childName, value, true);
  }

  /**
   * {@inheritDoc}
   * @throws XMLStreamException if an error occurs.
   */
  public StreamingXmlElement addChild(StreamingXmlElement element, String childName, String value,
    boolean close) throws XMLStreamException
  {
    StreamingXmlElement child = new StreamingXmlElement(childName);
    _writer.writeStartElement(child.getName());
    // A null value writes no text, so the child is written empty.
    if (null != value)
    {
      _writer.writeCharacters(value);
    }
    if (close)
    {
      end(child);
    }
    return child;
  }

  /**
   * @throws XMLStreamException if an error occurs.
   * 
   * {@inheritDoc}
   */
  public void addMetadata(StreamingXmlElement element, Id origId)
    throws DOMException, XMLStreamException
  {
    // Writes nothing when no picker preference element exists for the id.
    MetadataManager mMgr = ContentSystemServiceExFactory
        .getInstance().getMetadataManager();
    Element prefElement = 
      mMgr.marshallPickerUserPreferenceElement(origId, XmlUtil.buildDocument());
      
      if (prefElement != null)
      {
      	XmlStreamWriteUtil.visitNode(prefElement, _writer);
        // get tag attribute element
      	prefElement = mMgr.marshallPickerAttributeValuesElement(origId, XmlUtil.buildDocument());
      	if (prefElement != null)
      	{
      		XmlStreamWriteUtil.visitNode(prefElement, _writer);
      	}
      }
  }

  /**
   * {@inheritDoc}
   * 
   * @throws XMLStreamException if an error occurs.
   */
  public void persistDates(StreamingXmlElement element, BbObject obj) throws XMLStreamException
  {
    _persister.persistDates(obj, _writer);
  }

  /**
   * {@inheritDoc}
   * @throws XMLStreamException if there is an error persisting the value.
   * @throws PersistenceException if there is an error persisting the value.
   */
  public void persistId(StreamingXmlElement element, Identifiable obj) throws PersistenceException,
    XMLStreamException
  {
    _persister.persistId(obj, _writer);
  }

  /**
   * @see blackboard.persist.impl.XmlPersister#persistMappedId(java.lang.Object, blackboard.persist.Id, java.lang.String)
   * @throws XMLStreamException if an error occurs.
   * @throws PersistenceException if an error occurs.
   */
  public Id persistMappedId(StreamingXmlElement element, Id id, String name)
    throws PersistenceException, XMLStreamException
  {
    // The name argument is not passed on; the mapped id is always written under "value".
    return _persister.persistMappedId(id, _writer, "value");
  }
}
