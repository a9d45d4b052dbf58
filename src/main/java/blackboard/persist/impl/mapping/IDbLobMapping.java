package blackboard.persist.impl.mapping;

import blackboard.persist.Container;
import blackboard.persist.PersistenceException;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A mapping whose columns hold large objects, which can also be written into an updatable result set.
 */
public interface IDbLobMapping extends Mapping
{
  String[] getLobColumns();

  /**
   * Like marshall() for statements, but it writes into the current row of an updatable result set
   * from nStartPos.
   */
  int marshall( Container container, ResultSet rst, int nStartPos, Object obj ) throws SQLException, PersistenceException;
}
