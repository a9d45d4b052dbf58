/*
 * Wraps a long row version as an immutable value that orders, tests equal and hashes by that
 * number alone, so equals, hashCode and compareTo always agree.
 */
package blackboard.persist;

import java.io.Serializable;

/**
 * The version of a row, used for optimistic locking.
 */
public class RowVersion implements Serializable, Comparable<RowVersion>
{
  private static final long serialVersionUID = -3411952213424541237L;

  private final long _value;

  public RowVersion( long value )
  {
    _value = value;
  }

  public RowVersion( String value )
  {
    // Surrounding whitespace is trimmed first, so " 42 " gives 42; a non-numeric string throws
    // NumberFormatException, and a null one throws NullPointerException.
    this( Long.parseLong( value.trim() ) );
  }

  public long getValue()
  {
    return _value;
  }

  @Override
  public int compareTo( RowVersion o )
  {
    return Long.compare( _value, o._value );
  }

  @Override
  public boolean equals( Object obj )
  {
    return obj instanceof RowVersion && ( (RowVersion) obj )._value == _value;
  }

  @Override
  public int hashCode()
  {
    return Long.hashCode( _value );
  }

  @Override
  public String toString()
  {
    return Long.toString( _value );
  }
}
