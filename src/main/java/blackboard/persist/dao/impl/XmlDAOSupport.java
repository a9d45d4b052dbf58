/*
 * Serializes objects of one Identifiable type to DOM elements and back using an ObjectMap, handing
 * each single object to a fresh XmlDAOHelper. Lists are wrapped in an element named after the map
 * plus "_list". Reading a list keeps only child elements with the map's own name. Objects are
 * checked through the inherited DAOValidation before being written, and stream input is parsed
 * into a document first.
 */
package blackboard.persist.dao.impl;

import blackboard.data.Identifiable;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.xml.XmlUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlDAOSupport<T extends Identifiable> extends DAOValidation<T> {
  
  private ObjectMap _map;
  /**
   * Suffix for list wrapper names; for a map named "course" the wrapper is "course_list".
   */
  public static final String LIST_STR = "_list";

  public XmlDAOSupport(Class<T> cls){
    this(AnnotationMappingFactory.getMap(cls));
  }
  
  public XmlDAOSupport(DbObjectMap map){
    this(new ObjectMap(map));
  }

  public XmlDAOSupport(ObjectMap map){
    _map = map;
  }
  
  public ObjectMap getMap() {
    return _map;
  }
  
  public Element persist(T t, Document doc) throws PersistenceRuntimeException{
    // Validation runs before any XML is built, so an object that fails it produces no element.
    validate(t);
    XmlDAOHelper<T> daoHelper = new XmlDAOHelper<T>(_map, t, doc);
    Element e = daoHelper.marshallXml();
    return e;
  }

  public Element persistAll(List<T> t, Document doc) throws PersistenceRuntimeException{
    // The wrapper holds each item's element in list order; an empty list gives an empty wrapper.
    Element e = doc.createElement(_map.getName() + LIST_STR);
    for (T item: t) {
        e.appendChild(persist(item, doc));
    }
    return e;
  }

  public T load(Element e) throws PersistenceRuntimeException{
    // No object is passed because reading creates its own instance; the element's document is
    // supplied only to fill the helper.
    XmlDAOHelper<T> daoHelper = new XmlDAOHelper<T>(_map, null, e.getOwnerDocument());
    T item = daoHelper.unmarshallXml(e);
    return item;
  }

  public T load(InputStream is) throws PersistenceRuntimeException{
    Document doc = null;
    try {
      doc = XmlUtil.createDocFromInputStream(is);
    } catch (Exception e) {
      throw new PersistenceRuntimeException("Error parsing XML stream", e);
    }
    return load(doc.getDocumentElement());
  }

  public List<T> loadAll(Element e) throws PersistenceRuntimeException{
    StringBuilder name = new StringBuilder();
    name.append(_map.getName());
    name.append(LIST_STR);
    // Locates the list wrapper by name starting from the given element; if it is not found the
    // input is rejected.
    e = XmlUtil.findElementByName(e, name.toString());
    if(e == null)
      throw new PersistenceRuntimeException("Invalid node for this DAO. Expected:" + name.toString());

    List<T> list = new ArrayList<T>();
    NodeList childList = e.getChildNodes();
    for (int nLoop = 0; nLoop < childList.getLength(); nLoop++) {
      Node childNode = childList.item(nLoop);
      // Children that are not elements, or are elements with another name, are skipped rather than
      // rejected.
      if (!(childNode instanceof Element) 
          || !childNode.getNodeName().equals(_map.getName()))
        continue;
      list.add(load((Element) childNode));
    }
    return list;
  }

  public List<T> loadAll(InputStream is) throws PersistenceRuntimeException{
    try {
      return loadAll(XmlUtil.createDocFromInputStream(is).getDocumentElement());
    } catch (Exception e) {
      // Every failure here, including the missing-wrapper error from loadAll(Element), is rethrown
      // with the localized message from the "common" bundle.
      BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("common");
      throw new PersistenceRuntimeException(bundle.getString("common.error.parse.input.stream"), e);
    }
  }
}
