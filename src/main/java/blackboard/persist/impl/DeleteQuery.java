package blackboard.persist.impl;

import blackboard.persist.Id;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.query.DbMappingQuerySupport;
import blackboard.platform.query.Criteria;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A delete query to represent the deletion of all rows from the
 * corresponding table.
 */

public class DeleteQuery extends ModificationQuery
{
  /**
   * Default constructor for DeleteQuery.
   * 
   * @param map The DbObjectMap for the corresponding table.
   */
  public DeleteQuery(DbObjectMap map)
  {
    _map = map;
    // The map is registered with a null alias, so criteria attributes resolve against this table.
    _querySupport.getDbMappingQueryContext().registerMap(null, _map);
  }

  /**
   * Constructor for DeleteQuery. See other constructor for more details.
   * 
   * @param map The DbObjectMap for the corresponding table.
   * @param id id.
   */
  public DeleteQuery(DbObjectMap map, Id id)
  {
    this(map, "id", id);
  }

  /**
   * Constructor for DeleteQuery. Allows a user to provide the attribute name
   * and id for a default criteria to delete rows matching a given id.
   * 
   * @param map The DbObjectMap for the corresponding table.
   * @param attribute The attribute to query on.
   * @param id id.
   */
  public DeleteQuery(DbObjectMap map, String attribute, Id id)
  {
    this(map);
    // Without added criteria, the statement deletes every row of the table.
    getCriteria().add(getCriteria().equal(attribute, id));
  }
  
  public Criteria getCriteria()
  {
    return _querySupport.getCriteria();
  }

  /**
   * Prepare the statement.
   */
  @Override
  public Statement prepareStatement(Connection con)
    throws SQLException
  {
    StringBuilder sb = new StringBuilder("DELETE FROM ");
    sb.append(_map.getTableName());

    // The query support appends any WHERE clause from the criteria and binds its values.
    return _querySupport.prepareStatement(sb.toString(), con);
  }

  /** Provides utility functionality for DbObjectMap related queries. */
  private final DbMappingQuerySupport _querySupport = new DbMappingQuerySupport(this);

  /** Represents the definition of the corresponding table. */
  private DbObjectMap _map = null;
}
