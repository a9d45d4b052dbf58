package blackboard.persist.dao;

import blackboard.data.Identifiable;
import blackboard.persist.PersistenceRuntimeException;

import java.io.InputStream;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Reads and writes objects as XML elements instead of a database; the Element and InputStream
 * overloads are two ways into the same loading.
 */
public interface XmlDAO<T extends Identifiable> {
  /**
   * Load an object from an XML Document
   *
   * @param node an element node
   * @return the object
   * @throws PersistenceRuntimeException if the load of the object cannot happen
   *           for some reason beyond the control of the client calling the method
   */
  T load(Element node) throws PersistenceRuntimeException;

  /**
   * Load all objects from XML Document
   *
   * @return list of objects loaded
   * @throws PersistenceRuntimeException if the load of any object cannot happen
   *           for some reason beyond the control of the client calling the method
   */
  List<T> loadAll(Element node) throws PersistenceRuntimeException;

  /**
   * Load an object from an XML Document
   *
   * @param is an inputStream
   * @return the object
   * @throws PersistenceRuntimeException if the load of the object cannot happen
   *           for some reason beyond the control of the client calling the method
   */
  T load(InputStream is) throws PersistenceRuntimeException;

  /**
   * Load all objects from an input stream
   *
   * @return list of objects loaded
   * @throws PersistenceRuntimeException if the load of any object cannot happen
   *           for some reason beyond the control of the client calling the method
   */
  List<T> loadAll(InputStream is) throws PersistenceRuntimeException;

  /**
   * Persist this object to XML. This should be a full save of all the data in
   * the object.
   *
   * @param object the object to save
   * @return Element
   * @throws PersistenceRuntimeException on error during save
   */
  Element persist(T object, Document doc) throws PersistenceRuntimeException;

  /**
   * Persist all objects specified to XML
   *
   * @param obs
   * @param doc
   * @return
   * @throws PersistenceRuntimeException
   */
  Element persistAll(List<T> obs, Document doc) throws PersistenceRuntimeException;
}
