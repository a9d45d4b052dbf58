package blackboard.persist;

import java.util.List;

/**
 * A list read from an open result set; {@link #close()} releases the result set and its statement.
 */
public interface DataList<E> extends List<E>
{
  /** The type of the result set (a {@link java.sql.ResultSet} TYPE_ constant). */
  int getResultSetType();

  /** The result set type the statement was asked for. */
  int getStatementResultSetType();

  /**
   * Must be called once reading is done; until then the result set and its statement stay open.
   */
  void close();
}
