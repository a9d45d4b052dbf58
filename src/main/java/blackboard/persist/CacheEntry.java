/*
 * Holds one cache key and value; getValue returns a clone when the value is a BbObject and wraps a
 * List value in a new BbList, while isValid always reports true.
 */
package blackboard.persist;

import blackboard.base.BbList;
import blackboard.data.BbObject;
import blackboard.platform.api.PublicAPI;

import java.util.List;

/**
 * An object representing a cache entry
 *
 */
@PublicAPI
public class CacheEntry {
   Object _key;
   Object _value;
   public CacheEntry(Object key, Object value) {
	   _key = key;
	   _value = value;
   }

   public boolean isValid() {
     return true; //entries never expire
   }

	public Object getValue() {
	  Object obj = _value;
	  if (obj instanceof BbObject) {
	    BbObject bbObj = (BbObject)obj;
	    obj = (BbObject)bbObj.clone();
	  }

	  // Runs after the clone step, so a BbObject that is also a List is cloned first and the clone
	  // is then wrapped.
	  if (obj instanceof List) {
	    obj = new BbList((List) obj);
	  }

	  return obj;
	}

   public Object getKey() {
      return _key;
   }
}
