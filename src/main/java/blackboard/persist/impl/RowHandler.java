package blackboard.persist.impl;

import blackboard.persist.PersistenceException;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Turns the current row of a {@link SelectQuery}'s result set into one result (null adds none).
 */
public interface RowHandler
{
  /**
   * The handler must not call rst.next(); SelectQuery advances the rows itself.
   */
  Object processRow( SelectQuery query, ResultSet rst ) throws SQLException, PersistenceException;
}
