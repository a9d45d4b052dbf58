/*
 * JAXB adapter between Id and XmlIdWrapper: marshal writes the Id's external string as the element
 * value and its data type's class as the type attribute. Unmarshal builds a new Id from the type
 * alone through Id.newId and remembers it under its (type, key) pair in a map held per adapter
 * instance. Repeated references with the same type and key within one adapter's use therefore
 * resolve to the same Id object.
 */
package blackboard.persist;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Adapter that maps Ids to and from simple string values.
 * 
 */
public class XmlIdAdapter extends XmlAdapter<XmlIdWrapper, Id> {
   
   /**
    * Outer map keyed by type class, inner map by key string; entries are only added, never
    * removed, while the adapter lives.
    */
   private Map<Class<?>, Map<String, Id>> _idMap = new HashMap<Class<?>, Map<String, Id>>();
   
   public XmlIdAdapter() {
      
   }

   /* (non-Javadoc)
    * @see javax.xml.bind.annotation.adapters.XmlAdapter#marshal(java.lang.Object)
    */
   @Override
   public XmlIdWrapper marshal(Id value) throws Exception {
      if(value == null)
         return null;
      XmlIdWrapper id = new XmlIdWrapper();
      id.key = value.getExternalString();
      id.type = value.getDataType().getTypeClass();
      
      return id;
   }

   /* (non-Javadoc)
    * @see javax.xml.bind.annotation.adapters.XmlAdapter#unmarshal(java.lang.Object)
    */
   @Override
   public Id unmarshal(XmlIdWrapper wrapper) throws Exception {
      return createId(wrapper.type, wrapper.key);
   }
   
   // Returns the same new Id for repeated occurrences of the same type and key.
   private Id createId(Class<?> type, String key)
   {
      Id id = getRegisteredId(type, key);
      // Only a first sight of a (type, key) pair creates and registers an Id; for example two
      // wrappers with the same type and key both get the Id made for the first.
      if(id == null)
      {
         DataType dt = new DataType(type);
         id = Id.newId(dt);
         registerIdMapping(type, key, id);
      }
      return id;
   }
   
   private void registerIdMapping(Class<?> type, String key, Id id)
   {
      Map<String,Id> keyMap = _idMap.get(type);
      if(keyMap == null)
      {
         keyMap = new HashMap<String,Id>();
         _idMap.put(type, keyMap);
      }
      keyMap.put(key, id);
   }
   
   private Id getRegisteredId(Class<?> type, String key)
   {
      Id id = null;
      
      Map<String,Id> keyMap = _idMap.get(type);
      if(keyMap != null){
         id = keyMap.get(key);
      }
      return id;
   }

}
