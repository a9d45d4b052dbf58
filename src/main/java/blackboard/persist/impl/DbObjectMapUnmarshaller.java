package blackboard.persist.impl;

import blackboard.persist.impl.mapping.DbObjectMap;

/**
 * Builds an object through a {@link DbObjectMap}; nested maps fill fields of it from other columns of the row.
 */
public interface DbObjectMapUnmarshaller extends DbUnmarshaller
{
  /**
   * The nested object is read from the columns under strTableAlias in the same row as the outer
   * object.
   */
  void addNestedMapping( String strName, DbObjectMap map, String strTableAlias );
}
