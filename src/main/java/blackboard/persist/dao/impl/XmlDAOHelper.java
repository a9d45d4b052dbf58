/*
 * Converts one Identifiable object to and from a DOM element using an ObjectMap. marshallXml
 * writes a root element named after the map, with one child per mapped property that is non-null
 * and marshals to an element. unmarshallXml checks the root name, creates an instance and sets
 * each property whose child element has a mapping. When the map cannot create instances itself,
 * the concrete class name goes into a class-name attribute so that reading can instantiate that
 * class instead. XmlDAOSupport builds a new helper for each call, passing a null object when
 * reading.
 */
package blackboard.persist.dao.impl;

import blackboard.data.Identifiable;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.ExceptionUtil;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class deals with XML serialization/deserialization. 
 */
public class XmlDAOHelper<T extends Identifiable> {
  
  /**
   * Attribute on the root element that carries the concrete class name needed to rebuild the
   * object.
   */
  private static final String CLASS_NAME = "class-name";
  private ObjectMap _map = null;
  /**
   * The object to write; it is null when the helper is used only for unmarshallXml.
   */
  private T _obj = null;
  private Document _doc = null;
  
  public XmlDAOHelper(ObjectMap map, T obj, Document doc) throws PersistenceRuntimeException {
    
    _map = map;
    _obj = obj;
    _doc = doc;
  }
  
  /**
   * This method will check if an object can be instantiated.
   * 
   * @return boolean True if the object can be instantiated, false otherwise.
   */
  private boolean canInstantiate() {
    
    try {
      // The created instance is discarded; only whether creation succeeds matters.
      _map.newObjectInstance();
    }
    catch (Throwable t) {
      // Every other Throwable counts as not instantiable, after ExceptionUtil.checkForThreadDeath
      // has seen it.
      ExceptionUtil.checkForThreadDeath(t);
      return false;
    }
    
    return true;
  }
  
  /**
   * Marshalls the object into XML
   * 
   * @throws PersistenceRuntimeException
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public Element marshallXml() throws PersistenceRuntimeException {
    
    // The root name must equal the map name, because unmarshallXml rejects any other root.
    Element rootElement = _doc.createElement(_map.getName());
    // record the concrete class when the map cannot create instances itself
    if(!canInstantiate()) {
      rootElement.setAttribute(CLASS_NAME, _obj.getClass().getName());
    }
    List<Mapping> mappings = _map.getMappingList();

    try {
      for (Mapping map : mappings) {
        // Properties whose value is null are written as no child at all, so reading leaves them at
        // the new instance's defaults.
        Object targetObj = _map.getTargetValue(_obj, map.getName());

        if (targetObj == null) {
          continue;
        }

        Element child = map.marshall(_doc, targetObj);

        // A mapping may also decline to produce an element, and that property is then omitted the
        // same way.
        if (child == null) {
          continue;
        }

        rootElement.appendChild(child);
      }
      return rootElement;
    }
    catch (Exception e) {
      // Any failure from the map or a mapping is wrapped, so callers see only
      // PersistenceRuntimeException.
      throw new PersistenceRuntimeException(e);
    }
  }

  /**
   * Unmarshalls the given XML and returns the object. 
   * 
   * @param rootElement
   * @throws PersistenceRuntimeException
   */
  public T unmarshallXml(Element rootElement)
    throws PersistenceRuntimeException
  {
    
    // This check sits outside the try, so a wrong root name throws a plain
    // IllegalArgumentException rather than a wrapped one.
    if (!rootElement.getNodeName().equals(_map.getName())) {
      throw new IllegalArgumentException();
    }
    
    try {
      T i = null;
      
      if(rootElement.hasAttribute(CLASS_NAME)) {
        String name = rootElement.getAttribute(CLASS_NAME);
        // Loads the named class without initializing it, so its static initializers do not run
        // before the Identifiable check.
        Class<?> cls = Class.forName(name, false, XmlDAOHelper.class.getClassLoader());
        if (!Identifiable.class.isAssignableFrom(cls)) {
          // Inside the try, so this rejection reaches the caller wrapped in
          // PersistenceRuntimeException.
          throw new IllegalArgumentException("Class is not Identifiable: " + name);
        }
        // The named class needs an accessible no-argument constructor.
        i = (T)cls.asSubclass(Identifiable.class).newInstance();
      }
      else {
        i = (T)_map.newObjectInstance();
      }
      
      NodeList children = rootElement.getChildNodes();

      for (int n = 0; n < children.getLength(); n++) {
        Object o = children.item(n);
        
        // Text, comments and whitespace between elements are skipped; only child elements map to
        // properties.
        if (o instanceof Element) {
          Element e = (Element) o;
          Mapping map = _map.getMapping(e.getNodeName());
          
          if (map == null) {
            // An element with no matching mapping is logged at debug level and ignored rather than
            // failing the load.
            LogServiceFactory.getInstance().logDebug("Could not find mapping for node:  )" + e.getNodeName());
          }
          else {
            Object obj = map.unmarshall(e);
            
            // A null unmarshalled value leaves the property as the new instance set it.
            if (obj == null) {
              continue;
            }
            
            _map.setTargetValue(i, map.getName(), obj);
          }
        }
      }
      return i;
    }
    catch (Exception e) {
      throw new PersistenceRuntimeException(e);
    }
  }
}
