package blackboard.persist.impl.mapping;

import blackboard.persist.Container;
import blackboard.persist.PersistenceException;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Work done on an object after a {@link DbObjectMap}'s mappings have filled it from a row.
 */
public interface UnmarshallingPostProcessing
{
  /**
   * Called after the mappings have run: obj already holds the mapped values, and rst is the row
   * they came from.
   */
  void unmarshallingPostProcessing( Object obj, Container container, ResultSet rst ) throws SQLException, PersistenceException;
}
