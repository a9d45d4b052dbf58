package blackboard.persist;

import blackboard.platform.api.PublicAPI;

import java.util.ArrayList;
import java.util.List;

/**
 * An object used to construct a BbPersistenceManager cache key
*
 */
@PublicAPI
public class CacheKey{
	String _loaderName;
	String _methodName;
	List<Object> _parameters;
	public CacheKey(String loaderName, String methodName) {
		_loaderName = loaderName;
		_methodName = methodName;
		_parameters = new ArrayList<Object>();
	}

	public void addParameter(Object obj) {
		_parameters.add(obj);
	}

	public String getLoaderName(){
		return _loaderName;
	}

	public String getMethodName(){
		return _methodName;
	}

	@Override
	public int hashCode(){
		// Summing makes the hash independent of order: swapped parameters hash alike, and null
		// parameters add nothing.
		int val = 0;
		if (_loaderName != null){
			val += _loaderName.hashCode();
		}
		if (_methodName != null){
			val += _methodName.hashCode();
		}
		for (int i=0; i < _parameters.size(); i++){
			Object obj = _parameters.get(i);
			if (obj != null){
				val += obj.hashCode();
			}
		}
		return val;
	}
	
	/**
	 * Returns string representation of the CacheKey
	 * @return
	 */
	public String getHashKey(){
		StringBuilder result = new StringBuilder();
		if (_loaderName != null){
			result.append(_loaderName);
		}
		if (_methodName != null){
			result.append(":");
			result.append(_methodName);
		}
		for (int i=0; i < _parameters.size(); i++){
			Object obj = _parameters.get(i);
			result.append(":");
			if (obj != null){
				// Parameters go in by value (an id by its external string), not by hash code, so
				// values that only share a hash code do not share a string key.
				result.append(obj instanceof Id ? ((Id) obj).toExternalString() : obj.toString());
			}
		}
		return result.toString();
	}

   @Override
   public boolean equals(Object obj){
      if (obj instanceof CacheKey){
         CacheKey ck = (CacheKey) obj;
         // A null loader or method name never equals anything, even the same key object.
         if (_loaderName != null && _loaderName.equals(ck._loaderName)){
            if (_methodName != null && _methodName.equals(ck._methodName)){
               // Same number of parameters, and at each position both null or equal.
               return _parameters.equals(ck._parameters);
            }
         }
      }
      return false;
   }
}
