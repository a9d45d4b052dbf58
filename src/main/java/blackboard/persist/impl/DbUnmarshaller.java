package blackboard.persist.impl;

import blackboard.persist.Container;
import blackboard.persist.PersistenceException;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Builds an object from the current row of a result set.
 */
public interface DbUnmarshaller
{
  /**
   * Call this before unmarshall. Unmarshall reads the row the result set currently stands on and
   * does not advance it.
   */
  void init( Container container, ResultSet rst );

  Object unmarshall() throws PersistenceException, SQLException;
}
