/*
 * Keeps string key/value pairs in one HashMap; getValues and keys return that live map and its key
 * set, so edits through them change this object.
 */
package blackboard.data;

import blackboard.platform.api.PublicAPI;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A set of string key/value pairs that can be attached to an object.
 */
@PublicAPI
public class ExtendedData
{
  private final HashMap<String, String> _values = new HashMap<>();

  public String getValue(String key)
  {
    return _values.get(key);

  }

  public void setValue(String key, String value)
  {
    _values.put(key, value);
  }

  public int size()
  {
    return _values.size();
  }

  public Iterable<String> keys()
  {
    return _values.keySet();
  }

  public Map<String, String> getValues()
  {
    return _values;
  }

  public void setValues(Map<String, String> values)
  {
    // Passing the map itself would otherwise clear it before copying, losing all entries; a null
    // argument just leaves the map empty.
    if (values == _values)
    {
      return;
    }

    _values.clear();

    if (values != null)
    {
      _values.putAll(values);
    }
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }

    if(!(o instanceof ExtendedData))
    {
      return false;
    }

    ExtendedData that = (ExtendedData)o;

    // Equality and hash depend only on the map's entries.
    return Objects.equals(_values, that._values);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(_values);
  }

  @Override
  public String toString()
  {
    return _values.toString();
  }
}
