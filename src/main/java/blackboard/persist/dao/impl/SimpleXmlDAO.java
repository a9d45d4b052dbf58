/*
 * Exposes XML reading and writing for one Identifiable type by forwarding each XmlDAO method
 * unchanged to a single XmlDAOSupport. That helper is built from the class's annotation mapping or
 * from a given DbObjectMap.
 */
package blackboard.persist.dao.impl;

import blackboard.data.Identifiable;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.XmlDAO;
import blackboard.persist.impl.mapping.DbObjectMap;

import java.io.InputStream;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SimpleXmlDAO<T extends Identifiable> implements XmlDAO<T>
{

  /**
   * Does all XML work; it is fixed at construction, so every call uses the same object map and
   * root element name.
   */
  private final XmlDAOSupport<T> _support;

  public SimpleXmlDAO(Class<T> cls)
  {
    // The class form takes its mapping from the class's annotations; the DbObjectMap form wraps
    // the given map instead.
    this(new XmlDAOSupport<T>(cls));
  }

  public SimpleXmlDAO(DbObjectMap map)
  {
    this(new XmlDAOSupport<T>(map));
  }

  private SimpleXmlDAO(XmlDAOSupport<T> support)
  {
    _support = support;
  }

  /**
   * Lets subclasses reach the same helper that the public methods use.
   */
  protected XmlDAOSupport<T> getDAOSupport()
  {
    return _support;
  }

  /* (non-Javadoc)
 * @see blackboard.persist.dao.XmlDAO#load(org.w3c.dom.Element)
 */
  public T load(Element e)
   throws PersistenceRuntimeException
  {
    return getDAOSupport().load(e);
  }

  /* (non-Javadoc)
 * @see blackboard.persist.dao.XmlDAO#load(java.io.InputStream)
 */
  public T load(InputStream is)
   throws PersistenceRuntimeException
  {
    // The stream is parsed into a document first, and parse errors come back as
    // PersistenceRuntimeException.
    return getDAOSupport().load(is);
  }

  /* (non-Javadoc)
 * @see blackboard.persist.dao.XmlDAO#loadAll(org.w3c.dom.Element)
 */
  public List<T> loadAll(Element e)
   throws PersistenceRuntimeException
  {
    // Expects a list wrapper element named after the map with "_list" appended, not a single
    // object element.
    return getDAOSupport().loadAll(e);
  }

  /* (non-Javadoc)
 * @see blackboard.persist.dao.XmlDAO#loadAll(java.io.InputStream)
 */
  public List<T> loadAll(InputStream is)
   throws PersistenceRuntimeException
  {
    return getDAOSupport().loadAll(is);
  }

  /* (non-Javadoc)
 * @see blackboard.persist.dao.XmlDAO#persist(T, org.w3c.dom.Document)
 */
  public Element persist(T t, Document d)
   throws PersistenceRuntimeException
  {
    return getDAOSupport().persist(t, d);
  }

  /* (non-Javadoc)
 * @see blackboard.persist.dao.XmlDAO#persistAll(java.util.List, org.w3c.dom.Document)
 */
  public Element persistAll(List<T> t, Document d)
   throws PersistenceRuntimeException
  {
    // An empty list still yields the wrapper element, just with no children.
    return getDAOSupport().persistAll(t, d);
  }

}
