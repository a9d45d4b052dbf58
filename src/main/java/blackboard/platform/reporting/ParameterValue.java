/*
 * Pairs a parameter name with a value of any type; equality and hashing use the name and the
 * value's toString form, so values of different types that print alike count as equal.
 */
package blackboard.platform.reporting;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;

/**
 * A named parameter value saved with a report; the value is stored as its string form.
 */
public class ParameterValue extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(ParameterValue.class);

  private String _name;
  private Object _value;

  public ParameterValue()
  {
    this(null, null);
  }

  public ParameterValue(String name, Object value)
  {
    _name = name;
    _value = value;
  }

  public String getName()
  {
    return _name;
  }

  public void setName(String name)
  {
    _name = name;
  }

  public Object getValue()
  {
    return _value;
  }

  public void setValue(Object value)
  {
    _value = value;
  }

  public String getValueAsString()
  {
    return _value == null ? null : _value.toString();
  }

  public void setValueAsString(String value)
  {
    // Afterwards getValue returns this String itself, not a parsed object.
    _value = value;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (!(obj instanceof ParameterValue))
    {
      return false;
    }
    ParameterValue other = (ParameterValue) obj;
    // Example: name "year" with Integer 2020 equals name "year" with String "2020", since both
    // values print as "2020"; a null name or value matches only null.
    return eq(_name, other._name) && eq(getValueAsString(), other.getValueAsString());
  }

  @Override
  public int hashCode()
  {
    // Uses the same string form as equals, so equal objects hash alike; a null part adds 0.
    return 31 * (_name == null ? 0 : _name.hashCode()) + (getValueAsString() == null ? 0 : getValueAsString().hashCode());
  }

  private static boolean eq(Object a, Object b)
  {
    return a == null ? b == null : a.equals(b);
  }
}
