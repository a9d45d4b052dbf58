/*
 * Walks up a tree stored in one table from a given row to its root with a single recursive SQL
 * query, then turns each ancestor's full row into an object through the map's unmarshaller for the
 * alias. The map, alias and target id are fixed at construction. prepareStatement builds the SQL
 * and binds the id as its only parameter, and createUnmarshaller supplies how rows become objects.
 */
package blackboard.persist.impl;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.DbObjectMap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Loads the path of an object in a tree (mapping {@code ParentId} names its parent): the root first, the object
 * itself last.
 */
public class LoadPathQuery extends UnmarshallSelectQuery
{
  private final DbObjectMap _map;
  private final String _alias;
  private final Id _targetId;

  public LoadPathQuery( DbObjectMap map, String alias, Id targetId )
  {
    _map = map;
    _alias = alias;
    _targetId = targetId;
  }

  @Override
  protected DbUnmarshaller createUnmarshaller()
  {
    return _map.getUnmarshaller( _alias );
  }

  @Override
  protected Statement prepareStatement( Connection con ) throws SQLException, PersistenceException
  {
    String table = _map.getTableName();
    String pk = _map.getMapping( "id" ).getColumns()[ 0 ];
    String parent = _map.getMapping( "ParentId" ).getColumns()[ 0 ];
    // Depth counts steps up from the target, and the recursion stops once a row's parent column is
    // null. For example, target 7 with parent 3, whose parent is null, gives 7 at depth 0 and 3 at
    // depth 1. Descending depth then lists 3 before 7.
    String sql = "WITH RECURSIVE path (pk, depth) AS (SELECT " + pk + ", 0 FROM " + table + " WHERE " + pk + " = ?"
                 + " UNION ALL SELECT t." + parent + ", p.depth + 1 FROM " + table + " t JOIN path p ON t." + pk
                 + " = p.pk WHERE t." + parent + " IS NOT NULL)"
                 + " SELECT " + _map.getSelectColumnListSql( _alias, getBbDatabase() ) + " FROM " + table + " " + _alias
                 + " JOIN path p ON " + _alias + "." + pk + " = p.pk ORDER BY p.depth DESC";
    PreparedStatement stmt = con.prepareStatement( sql );
    _map.getMapping( "id" ).marshall( getContainer(), stmt, 1, _targetId );
    return stmt;
  }
}
