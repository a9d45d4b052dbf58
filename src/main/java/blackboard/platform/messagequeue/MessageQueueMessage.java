package blackboard.platform.messagequeue;

import blackboard.platform.api.PublicAPI;
import blackboard.util.StringUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Messages sent through the MessageQueue system.  Make a new message instance and add
 * values to it, then pass it to the MessageQueue to be sent.
 *
 */
@PublicAPI
public class MessageQueueMessage
{
  /**
   * Holds only the types accepted by validValue, so every entry is one of those types or null.
   */
  protected final Map<String, Object> _values = new HashMap<String, Object>();
  
  /**
   * Add a value to this message with the given key.  Must be one of the following:
   *   String, Character, Boolean, Byte, Short, Long, Integer, Float, Double,
   *   byte[], or null.
   *   
   * @param key key for the value being added
   * @param value value to be added
   * @return this message instance
   * @throws IllegalArgumentException if the key is empty or the value being added is not valid
   */
  public MessageQueueMessage set(String key, Object value) throws IllegalArgumentException {
    // An empty key and an unsupported value type both raise the same exception, whose message
    // names only the value.
    if (!StringUtil.isEmpty(key) && validValue(value)) {
      _values.put(key, value);
    } else {
      throw new IllegalArgumentException("Invalid value type: " + value);
    }
    return this;
  }
  
  /**
   * Gets the value that has been set for the given key.  There is no type checking
   * performed here, so be careful what you do with the return value.
   * 
   * @param key
   * @return value that was set on the key given
   */
  public <T> T get(String key) {
    // Unchecked cast; a wrong T fails with ClassCastException at the caller's assignment, not
    // here.
    T t = (T)_values.get(key);
    return t;
  }
  
  /**
   * Returns the key-value pairs associated with this message.
   * 
   * @return entry set of this message
   */
  public Set<Map.Entry<String, Object>> getEntrySet() {
    // Read-only view backed by the live map, so later set calls show up in it.
    return Collections.unmodifiableSet(_values.entrySet());
  }
  
  private boolean validValue(Object value) {
    // null is accepted, so a key may be present with a null value.
    return (value == null || value instanceof String || value instanceof Character || value instanceof Boolean ||
            value instanceof Byte || value instanceof Short || value instanceof Long || value instanceof Integer ||
            value instanceof Float || value instanceof Double || value instanceof byte[]);
  }
}
