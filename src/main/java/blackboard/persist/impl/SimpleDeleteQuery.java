package blackboard.persist.impl;

import blackboard.persist.impl.mapping.DbObjectMap;

/**
 * Deletes the rows of a map's table whose mapped attributes equal the given values.
 */
public class SimpleDeleteQuery extends DeleteQuery
{
  public SimpleDeleteQuery( DbObjectMap map )
  {
    super( map );
  }

  /** Adds the condition {@code <attribute> = value}. */
  public void addWhere( String strName, Object value )
  {
    // Each call adds one more condition to the same criteria, one per attribute name given.
    getCriteria().add( getCriteria().equal( strName, value ) );
  }
}
