package blackboard.db.schema;

import java.sql.SQLException;

/**
 * A database schema that schema definitions extend: tables get columns, indexes and constraints added. It holds a
 * connection until closed.
 */
public interface ExtendableSchema
{
  void createIndex( IndexDefinition desiredIndexDef ) throws SQLException;

  void addColumn( ColumnDefinition desiredColumn ) throws SQLException;

  void addConstraint( Constraint constraint ) throws SQLException;

  /**
   * @param removeFirst whether an existing constraint of the same name is dropped first
   */
  void addConstraint( Constraint constraint, boolean removeFirst ) throws SQLException;

  /**
   * Releases the connection the schema holds. Call it once all changes are made; until then the
   * connection stays taken.
   */
  void close() throws SQLException;
}
