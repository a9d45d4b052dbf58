package blackboard.base;

import blackboard.platform.api.PublicAPI;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Describes a name value pair.
 */
@PublicAPI
public class NameValue
{
  // Variables.
  private String _name;
  private String _value;

  /**
   * Create an empty name value pair.
   */
  public NameValue()
  {
  }

  /**
   * Create a pair with the given name and value.
   *
   * @param name
   *          name
   * @param value
   *          value
   */
  public NameValue(String name, String value)
  {
    _name = name;
    _value = value;
  }

  // Methods.

  public String getName()
  {
    return _name;
  }

  public void setName(String name)
  {
    _name = name;
  }

  public String getValue()
  {
    return _value;
  }

  public void setValue(String value)
  {
    _value = value;
  }

  @Override
  public int hashCode()
  {
    return new HashCodeBuilder().append(_name).append(_value).toHashCode();
  }

  /**
   * Two pairs are equal when both name and value match, with null matching only null; this agrees
   * with hashCode, which uses the same two fields.
   */
  @Override
  public boolean equals(Object obj)
  {
    boolean result = obj instanceof NameValue;

    if (result)
    {
      NameValue nv = (NameValue) obj;

      if (null == _name)
        result &= (null == nv.getName());
      else
        result &= _name.equals(nv.getName());

      if (null == _value)
        result &= (null == nv.getValue());
      else
        result &= _value.equals(nv.getValue());
    }

    return result;
  }

  @Override
  public String toString()
  {
    // Nulls print as "null", so a pair with no name and no value renders as "null=null".
    return _name + "=" + _value;
  }
}
