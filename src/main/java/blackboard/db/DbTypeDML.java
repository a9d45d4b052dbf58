package blackboard.db;

import com.google.common.base.Optional;

import java.util.Collection;

import javax.annotation.Nullable;

public interface DbTypeDML
{
  /**
   * Maximum number of values one IN list may hold for this database; longer lists must be split by
   * the caller.
   */
  int getInExpressionParameterLimit();

  /** 
   * This number varies between databases; the default limit is a safe
   * value suitable for use anywhere.
   *  
   * @return integer limit for in expressions for the current DatabaseType
   */
  int getDefaultInExpressionParameterLimit();

  /**
   * Typically the maximum number of parameters supported is the same as the maximum preparedStatement parameter limit
   * 
   * @return The maximum number of parameters that may be part of a prepared statement
   */
  int getMaximumParametersAllowed();

  /** 
   * Returns if the selecting of a pseudocolumn (like rownum in Oracle)
   * requires the selected pseudocolumn be fully qualified by its data source
   * 
   * @return true if selecting a pseudocolumn requires full qualification
   */
  boolean requiresTableNameForPseudocolumnSelect();

  /** 
   * Returns the table name for pseudocolumn selects. Only returns a non-null
   * value if requiresTableNameForPseudocolumnSelect returns true
   * 
   * @return table name for pseudocolumn selects or null if not required
   */
  String getPseudocolumnSelectTable();

  /**
   * <p>
   * Returns the SQL LIKE clause so that the search will work for any unicode string. This applies only to MSSQL because the
   * "ges_ai_ci" collation option does not work as expected. Is expected that getLikeString will wrap the returned value in
   * quote, for example, using SqlLiteral.getSqlStringLiteral().
   * </p>
   * 
   * <p>
   * For example, the ".finds .starting" method should only use SQL 'LIKE' clause for unicode strings. In the MSSQL
   * environment, if the given string contains a double backslash (e.g, "\\") then 'LIKE' will work only if the string
   * contains English characters only. It does not work if the string contains chinese characters.
   * </p>
   * 
   * <p>
   * MSSQL uses the following string: ". LIKE '" + value + "[' ESCAPE '['"
   * </p>
   */
  String getUnicodeLikeStatement();

  /**
   * Returns true if the DB has non standard (different than MSSQL) handling of the LIKE
   * statement for DB columns that are LOB.
   */
  boolean requiresNonStandardLikeForLobColumns();

  /**
   * <p>
   * Returns a LIKE clause for LOB DB columns.
   * 
   * In SQL Server, the LOB DB columns (such as NTEXT, TEXT and NVARCHAR(MAX))
   * are not supported by the LIKE operator directly. A workaround is to create
   * a calculated column to hold only the portion of the LOB column that needs
   * to be searched, then create a standard index which covers the calculated
   * column. The LIKE search for such calculated column works like a standard
   * NVARCHAR column.
   * <p>
   * 
   * <p>
   * A example is in course_document_view table for search (instead of search,
   * we do "startswith() search" only, so there is a single trailing wildcard).
   * A calculated column "title_surrogate_value" is added to hold only the first
   * portion of the "title" LOB column that is needed for searching.
   * </p>
   * 
   * <p>
   * alter table course_document_view add title_surrogate_value as CAST(CAST(title as NVARCHAR(4000)) AS NVARCHAR(255))
   * persisted;
   * </p>
   * 
   * <p>
   * create unique index idx_title_surrogate_key on course_document_view(id, title_surrogate_value);
   * </p>
   * 
   * <p>
   * Then the query is a typical query on a normal column. for example, if finding document by title starting with 新文档, then
   * the like clause should be: title_surrogate_value LIKE '新文档%'
   * </p>
   * 
   * <p>
   * If the schema is built correctly, SQL Server is able to use the index to reduce the number of rows to search.
   * </p>
   * 
   * @param columnName
   *          the name of a column that has a LOB data type
   * @param value
   *          the string to search for
   * @param permitLeadingWildcard
   *          whether the value may begin with a wildcard %
   * @return a LIKE clause
   */
  String getLikeStatementForLobColumn(final String columnName,
                                      final String value,
                                      final boolean permitLeadingWildcard);

  /**
   * Return the column name that will be passed in to Like.
   */
  String getColumnInLowerCase(final String columnName);

  /**
   * Escape the like wildcards '_' and '%' with the escape character '\'
   */
  String escapeLikeWildcards(final String value);

  /**
   * Escape the like wildcards '_' and '%' with the given escape character
   */
  String escapeLikeWildcards(final String value, final char escapeChar);


  /**
   * Creates a LIKE statement with the given value. The column and value in this statement will be converted to lowercase.
   * There is one leading wildcard, one trailing wildcard, the statement is not case sensitive, and the default escape
   * character of '\' to escape other wildcards '_' and '%'.
   * 
   * @param value
   *          the string to search for
   * @return a LIKE clause
   */
  String like(final String value);

  /**
   * Create a LIKE statement with the given arguments.
   * 
   * @param value
   *          the string to check like
   * @param leadingWildcard
   *          whether to add a % at the start of the value
   * @param trailingWildcard
   *          whether to add a % at the end of the value
   * @param caseSensitive
   *          whether the statement should be case sensitive
   * @return A case insensitive (the column and value will be converted to lower case) LIKE statement with the given
   *         arguments and '\' as the escape character
   */
  String like(final String value,
              final boolean leadingWildcard,
              final boolean trailingWildcard,
              final boolean caseSensitive);

  /**
   * Create a LIKE statement with the given arguments
   * 
   * @param value
   *          the string to check like
   * @param leadingWildcard
   *          whether to add a % at the start of the value
   * @param trailingWildcard
   *          whether to add a % at the end of the value
   * @param caseSensitive
   *          whether the statement should be case sensitive
   * @param escapeChar
   *          character to escape wildcards in the value string
   * @return a case insensitive (the column and value will be converted to lowercase) LIKE statement with the given
   *         arguments
   */
  String like(final String value,
              final boolean leadingWildcard,
              final boolean trailingWildcard,
              final boolean caseSensitive,
              final Optional<Character> escapeChar);

  /**
   * Certain database types (like Oracle) support specific config that defines a sequence as an "insert-only" sequence
   * (called NOCACHE in Oracle). In practice, this means that the same sequence values will not be cached by the
   * database client that are inserted into certain tables.
   * 
   * @return true if the db type supports NOCACHE sequences
   */
  boolean supportsSequences();


  /**
   * Create a statement (String) for getting the next sequence value of a sequence used in prepared statement parameter
   * 
   * @param sequenceName
   *          the name of a sequence
   * @return a statement for next value
   */
  String sequenceNextVal(final String sequenceName);

  /**
   * Create a statement (String) for getting the next sequence value of a sequence, see side note about db types in
   * {@link #supportsSequences()} which support NOCACHE usage for sequence values
   * 
   * @param sequenceName
   *          the name of a sequence
   * @param cache
   *          if cache is false on oracle, will use the NOCACHE flag. This is a non-op for non oracle db types.
   * @return a statement for next value
   */
  String sequenceNextVal(final String sequenceName,
                                final boolean cache);

  /**
   * Create a statement (String) for getting the next sequence value of a sequence used in select statement
   * 
   * @param sequenceName
   *          the name of a sequence
   * @return a statement for next value
   */
  String selectSequenceNextVal(final String sequenceName);

  /**
   * Create a statement (String) for getting the next sequence value of a sequence used in select statement, see side note
   * about db types in {@link #supportsSequences()} which support NOCACHE usage for sequence values
   * 
   * @param sequenceName
   *          the name of a sequence
   * @param cache
   *          if cache is false on oracle, will use the NOCACHE flag. This is a non-op for non oracle db types.
   * @return a statement for next value
   */
  String selectSequenceNextVal(final String sequenceName,
                                       final boolean cache);

  /**
   * Create a statement (String) for getting the next sequence value of a sequence used in select statement and alias the
   * value with the given alias, see side note about db types in {@link #supportsSequences()} which support NOCACHE usage
   * for sequence values
   * 
   * @param sequenceName
   *          the name of a sequence
   * @param cache
   *          if cache is false on oracle, will use the NOCACHE flag. This is a non-op for non oracle db types.
   * @param returnName
   *          option to override the return name of the sequenceNextVal
   * @return a statement for next value
   */
  String selectSequenceNextVal(final String sequenceName,
                                       final boolean cache,
                                       final Optional<String> returnName);

  /**
   * Creates a insert statement using the given column names and values string
   * 
   * @param tableName
   *          the table name
   * @param columnNames
   *          an array of column names
   * @param values
   *          the values string, can be either a prepared statement or actual values
   * @return an insert statement string
   */
  String insert(final String tableName,
                final Collection<String> columnNames,
                final String values);

  /**
   * Creates a insert statement using the given column names and question marks which will be used as values of prepared
   * statement for each column name
   * 
   * @param tableName
   *          the table name
   * @param columnNames
   *          an array of column names
   * @return an insert prepared statement
   */
  String insert(final String tableName, final Collection<String> columnNames);

  /**
   * Creates a insert statement using the given column names and question marks which will be used as values of prepared
   * statement for each column name. If value at the same index of a column name is a DBValue, then value will be used as
   * an actual value instead of the prepared statement question mark.
   * 
   * @param tableName
   *          the table name
   * @param columnNames
   *          an array of column names
   * @param values
   *          an array of values
   * @return an insert statement string
   */
  String insert(final String tableName,
                final Collection<String> columnNames,
                final Collection<Object> values);

  /**
   * Creates a insert statement using the given column names and question marks which will be used as values of prepared
   * statement for each column name. If value at the same index of a column name is a DBValue, then value will be used as
   * an actual value instead of the prepared statement question mark.
   * 
   * @param tableName
   *          the table name
   * @param columnNames
   *          an array of column names
   * @param values
   *          an array of values
   * @param placeholders
   *          use of place holders to grab values from prepared statement
   * @param qmEqualsNull
   *          if true we will replace question marks (?) with the null string
   * @return an insert statement string
   */
  String insert(final String tableName,
                             final Collection<String> columnNames,
                             final Collection<Object> values,
                             boolean placeholders,
                             boolean qmEqualsNull);


  /**
   * Returns true if the db type supports recursive WITH statements
   * 
   * @return boolean
   */
  boolean supportsRecursiveCTE();

  /**
   * Returns the recursive WITH statement as a string.
   * 
   * @return String
   */
  String getRecursiveCTEWithStatement();

  /**
   * Returns the materialize hint for the recursive CTE statement as a string
   * 
   * @return String
   */
  String getCTEWithStatementMaterializeHint();

  /**
   * Returns true if the db type sorts NULLs to the end of a column when using ORDER BY
   * @return true if the db type sorts NULLs to the end of a column
   */
  boolean sortsNullsLast();

  /**
   * Returns the statement to sort nulls at the start of a column ordering.
   * In oracle: "nulls first"
   * In mssql: "case when column_name is null then 1 else 0 end, " - this is TSQL syntax to sort nulls first
   * @return the statement to sort nulls at the start
   */
  String getNullsFirstStatement();

  /**
   * Returns the order by statement for the given column name and sort order. You may need to modify your ORDER BY to
   * explicitly sort NULLs to be first if you are relying on them NULLs to fall at a particular position.
   * 
   * @param columnName
   * @param ascending
   * @param sortnullsFirst
   *          true/false to override nulls sorted first or last. If null, this param makes the order by statement contain nulls
   *          last
   * @return statement
   */
  String getOrderByForColumnStatement(final String columnName,
                             final boolean ascending,
                             @Nullable final Boolean sortnullsFirst);

  /**
   * When true, generated keys must be read with the SQL from getGeneratedKeyManually instead of
   * the JDBC generated keys.
   */
  boolean requiresGetGeneratedKeyManually();

  String getGeneratedKeyManually();

  /**
   * The prune flag is passed through to the implementation; its effect is defined there.
   */
  String getSchemaPathSql(boolean prune);
  String getSchemaPathOption(boolean prune);
}
