package blackboard.persist.impl;

import blackboard.persist.PersistenceException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Turns the whole result set of a {@link SelectQuery} into its results.
 */
public interface ResultHandler
{
  /**
   * The handler must advance rst itself. A null return adds no results.
   */
  List<Object> processResults( SelectQuery query, ResultSet rst ) throws SQLException, PersistenceException;
}
