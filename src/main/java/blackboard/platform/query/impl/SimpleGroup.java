/*
 * Immutable pair of alias and attribute name for one GROUP BY entry, compared by value.
 */
package blackboard.platform.query.impl;

import java.util.Objects;

/**
 * One attribute of a GROUP BY.
 */
public class SimpleGroup
{
  private final String _alias;
  private final String _name;

  public SimpleGroup( String alias, String name )
  {
    _alias = alias;
    _name = name;
  }

  public String getAlias()
  {
    return _alias;
  }

  public String getName()
  {
    return _name;
  }

  @Override
  public boolean equals( Object obj )
  {
    // Both parts must match, nulls included; hashCode uses the same two, so equal groups work as
    // set or map keys.
    return obj instanceof SimpleGroup && Objects.equals( _alias, ( (SimpleGroup) obj )._alias )
           && Objects.equals( _name, ( (SimpleGroup) obj )._name );
  }

  @Override
  public int hashCode()
  {
    return Objects.hash( _alias, _name );
  }
}
