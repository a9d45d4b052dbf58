package blackboard.persist.impl.mapping.query;

import blackboard.persist.impl.Query;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.platform.query.BindIndex;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.Subquery;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A sub-select over a map that selects one attribute's column(s), used inside another query's criteria (IN lists,
 * IS NULL tests). It runs in the database and container of the query it is part of.
 */
public class DbObjectMapSubquery extends SimpleJoinQuery implements Subquery
{
  private final Query _masterQuery;

  public DbObjectMapSubquery( Query masterQuery, DbObjectMap map, String alias, String attribute )
  {
    super( map, alias, false );
    _masterQuery = masterQuery;
    // Selects only the named attribute's columns, so the sub-select yields just that value.
    addSelectMap( alias, new FilteredDbObjectMap( map, false, attribute ) );
  }

  private void initFromMaster()
  {
    // The database and container are taken from the master query on first use, because they may
    // not be set when the subquery is built.
    if ( getBbDatabase() == null )
    {
      init( _masterQuery.getBbDatabase(), _masterQuery.getContainer() );
    }
  }

  public String generateSql( Criteria criteria )
  {
    // Either generateSql or bind may be called first, so both initialize.
    initFromMaster();
    return getSqlQuery();
  }

  public void bind( PreparedStatement stmt, BindIndex index, Criteria criteria ) throws SQLException
  {
    initFromMaster();
    // criteria is not used here.
    bind( stmt, index );
  }
}
