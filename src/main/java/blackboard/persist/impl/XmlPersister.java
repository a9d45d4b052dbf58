package blackboard.persist.impl;

import blackboard.data.BbObject;
import blackboard.data.Identifiable;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;

import javax.xml.stream.XMLStreamException;

import org.w3c.dom.DOMException;

/**
 * This interface defines the methods of any class that 
 * persists Xml.
 *
 */
public interface XmlPersister<T>
{
  /**
   * Starts the Xml persisting process.
   * 
   * @param root the name of the tag to be persisted.
   * @return the XmlPersisterElement representing the element just persisted.
   * @throws XMLStreamException if an error occurs.
   */
  public T start(String root) throws XMLStreamException;

  /**
   * Finishes the Xml persisting process.
   * @param element the element to end.
   * @throws XMLStreamException if an error occurs.
   */
  public void end(T element) throws XMLStreamException;

  /**
   * Add an attribute <name, value> to an element.
   * 
   * @param element the element representing the tag
   * @param name the name of the attribute
   * @param value the value of the attribute
   * @return the element representing the added attribute. This is the same as the
   * parent element if the attribute is null.
   * @throws XMLStreamException if an error occurs.
   */
  public T addAttribute(T element, String name, String value) throws XMLStreamException;

  /**
   * Add an attribute <name, value> to an element.
   * 
   * @param element the element representing the tag
   * @param name the name of the attribute
   * @param value the value of the attribute
   * @param close flags whether to close the element.
   * @return the element representing the added attribute. This is the same as the
   * parent element if the attribute is null.
   * @throws XMLStreamException if an error occurs.
   */
  public T addAttribute(T element, String name, String value, boolean close)
    throws XMLStreamException;

  /**
   * Add a sub-element to an element.
   * 
   * @param element the element to add the child to
   * @param childName the tag name of the child
   * @param cdata the text to be written to the nested tag
   * @return the element representing the added child.
   * @throws XMLStreamException if an error occurs.
   */
  public T addChild(T element, String childName, String cdata) throws XMLStreamException;

  /**
   * Add a sub-element to an element.
   * 
   * @param element the element to add the child to
   * @param childName the tag name of the child
   * @param cdata the text to be written to the nested tag
   * @param close flags whether to close the element.
   * @return the element representing the added child.
   * @throws XMLStreamException if an error occurs.
   */
  public T addChild(T element, String childName, String cdata, boolean close)
    throws XMLStreamException;

  /**
   * Add metadata to a xml element.
   * 
   * @param element the element to add the metadata to.
   * @param id the id of the object to get the metadata from.
   * @throws DOMException if an error occurs.
   * @throws XMLStreamException if an error occurs.
   */
  public void addMetadata(T element, Id id) throws DOMException, XMLStreamException;
  
  /**
   * Persist the creation and modification dates.
   * 
   * @param element the parent element for the data.
   * @param obj The BbObject that implements 
   * {@link blackboard.persist.Timestamped Timestamped}.
   * @throws XMLStreamException if an error occurs.
   */
  public void persistDates(T element, BbObject obj) throws XMLStreamException;
  
  /**
   * Persists the id of the object.
   * 
   * @param element the parent element for the data.
   * @param obj The object to be persisted.
   * 
   * @throws PersistenceException if there is an error persisting the Id.
   * @throws XMLStreamException if there is a problem writing the value
   */
  public void persistId(T element, Identifiable obj) throws PersistenceException,
    XMLStreamException;
  
  /**
   * Persists an Id obtained from a mapping.
   * 
   * @param element the parent element for the data.
   * @param id the object to be persisted.
   * @return Id the already persisted Id.
   * 
   * @throws PersistenceException if there is an error persisting the Id.
   * @throws XMLStreamException if there is an error persisting the id.
   */
  public Id persistMappedId(T element, Id id, String name) throws PersistenceException, 
    XMLStreamException;
}
