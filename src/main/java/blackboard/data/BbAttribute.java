package blackboard.data;

import java.io.Serializable;

/**
 * One named, typed value of a {@link BbAttributes} set. Setting a value marks the attribute (and its owner) dirty and
 * set.
 */
public class BbAttribute implements Serializable
{
  private static final long serialVersionUID = -1920513305626436719L;

  /** The kind of value an attribute holds. */
  public enum Type
  {
    DEFAULT, INTEGER, LONG, FLOAT, DOUBLE, BOOLEAN, STRING, CALENDAR, OBJECT, ID, BBENUM, JAVAENUM, FORMATTEDTEXT,
    BBOBJECT
  }

  private final Type _type;
  private final String _name;
  private final BbAttributes _owner;
  private Object _value;
  private boolean _isDirty;
  private boolean _isSet;

  /**
   * The initial value counts as a default. The attribute is neither set nor dirty until setValue.
   */
  public BbAttribute( Type type, String name, Object value, BbAttributes owner )
  {
    _type = type;
    _name = name;
    _value = value;
    _owner = owner;
  }

  public Type getType()
  {
    return _type;
  }

  public String getName()
  {
    return _name;
  }

  public Object getValue()
  {
    return _value;
  }

  public void setValue( Object value )
  {
    _value = value;
    _isSet = true;
    // Marking dirty also marks the owner dirty.
    setIsDirty( true );
  }

  /** Marks the attribute set and dirty, keeping its value. */
  public void setValue()
  {
    // Re-marks the current value as set and dirty, keeping it.
    setValue( _value );
  }

  public boolean getIsDirty()
  {
    return _isDirty;
  }

  public void setIsDirty( boolean isDirty )
  {
    _isDirty = isDirty;
    // Clearing dirtiness is not passed on, so the owner stays dirty.
    if ( isDirty && _owner != null )
    {
      _owner.setIsDirty( true );
    }
  }

  public boolean getIsSet()
  {
    return _isSet;
  }

  public void setIsSet( boolean isSet )
  {
    // Leaves the dirty flag unchanged.
    _isSet = isSet;
  }
}
