package blackboard.persist.impl.external;

import blackboard.persist.impl.Query;

/**
 * Wraps a {@code Query} for use from query scripts.
 * 
 * @see Query
 */
public class SqlQueryWrapper
{
  private Query _query = null;

  /**
   * Creates a wrapper for {@code Query} objects.
   * 
   * @param query the wrapped {@code Query} reference.
   */
  public SqlQueryWrapper(Query query)
  {
    _query = query;
  }

  /**
   * @return the query for which SQL is being generated
   */
  public Query getQuery()
  {
    return _query;
  }

  /**
   * Checks if the database running in the context of the query is Oracle or not.
   * 
   * @return true if an Oracle database is being used; false otherwise
   */
  @Deprecated
  public boolean isOracle()
  {
    // Throws a NullPointerException if the wrapped query was created as null.
    return _query.getBbDatabase().isOracle();
  }

  /**
   * Checks if the database running in the context of the query is a SQL Server variant or not.
   * 
   * @return true if SQL Server is being used; false otherwise
   */
  @Deprecated
  public boolean isSqlServer()
  {
    return _query.getBbDatabase().isSqlServer();
  }
}
