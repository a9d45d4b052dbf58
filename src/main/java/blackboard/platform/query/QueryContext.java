package blackboard.platform.query;

import blackboard.db.DbType;

/**
 * Interface details about a query's filtering and ordering expressions.
 */
public interface QueryContext {

  /**
   * Creates a builder for query criteria.
   * 
   * @param aliases
   *          A list of optional aliases that will be used to generate column names.
   * @return A criteria builder.
   */
  Criteria createCriteria(String... aliases);

  /**
   * Creates the ORDER BY builder. The aliases work the same way as for createCriteria.
   */
  OrderBy createOrderBy(String... aliases);

  GroupBy createGroupBy(String... aliases);

  /**
   * Returns the binder that sets parameter values for the given field under the optional alias.
   */
  Binder getBinder(String alias, String name);

  /**
   * Gets the database column(s) for the specified field.
   * 
   * 
   * @param alias
   *          An optional column alias.
   * @param name
   *          The field name.
   * @return The column or columns for the given field.
   */
  String[] getColumns(String alias, String name);

  /**
   * Criteria use this for database-specific SQL and case-sensitivity checks.
   */
  DbType getDbType();

}
