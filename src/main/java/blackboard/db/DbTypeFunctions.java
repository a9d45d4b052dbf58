package blackboard.db;

import com.google.common.base.Optional;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Dialect-specific SQL function text; callers embed the returned strings directly into their
 * statements.
 */
public interface DbTypeFunctions
{
  /**
   * Returns a map of name to SQLFunction based on the function name from SQLFunctions
   * @return map of SQLFunction
   */
  Map<String, SQLFunction> getFunctionMap();
  
  /**
   * Returns the SQLFunction identified by name
   * @param name
   *          The name of a supported function in SQLFunctions
   * @return A SQLFunction object if the name is valid. Returns null if name is invalid.
   */
  SQLFunction getFunction(String name);
  
  /**
   * Checks if the SQLFunction exists identified by a name
   * @param name
   *          The name of a supported function in SQLFunctions
   * @return true if the function with the name exists. Otherwise, false.
   */
  boolean hasFunction(String name);
  
  /**
   * Returns true if the stored procedure requires a call to RegisterOutParameter(x,DbType.RESULT_SET); for the first
   * result set output parameter.
   * 
   * @return true if the stored procedure requires provided the out parameter
   */
  boolean requiresResultSetForProcedureOutput();

  /**
   * @return true if the database requires the schema name for user functions
   */
  boolean requiresSchemaNameForUserFunctions();

  /**
   * @return the schema name of the user functions
   */
  String getSchemaNameForUserFunctions();

  /**
   * @return String containing the DB-specific SQL function to get the length of a CLOB datatype
   */
  String getClobDataLengthFunction();

  /**
   * @return String containing the DB-specific SQL function for getting the current time
   */
  String now();

  /**
   * @return SQLFunction for the ISNULL function.
   */
  SQLFunction isNull();

  /**
   * Generates a string that represents a stored procedure call, or execute statement for Oracle.
   * 
   * @param procedureName
   *          the name of the stored procedure to call
   * @param inParams
   *          in parameters to the procedure
   * @param outParams
   *          out parameters from the procedure
   * @param returnCursor
   *          true if this procedure returns a cursor
   * @return a statement for executing the stored procedure
   */
  String executeProcedure(final String procedureName,
                          final List<String> inParams,
                          final List<String> outParams,
                          boolean returnCursor);

  /**
   * executes an arbitrary function as though it was a table
   * 
   * @param functionName
   *          the name of the function
   * @param alias
   *          optional alias for the function, if not provided it will be the function name
   * @param arguments
   *          the arguments to use for the function (which will be treated as strings, they will not have the quotes added)
   * @return the function together with the query in a select statement M$: select * from dbo.function() as function oracle:
   *         select * from table(function())
   */
  String functionAsTable(String functionName,
                                Optional<String> alias,
                                Object... arguments);

  /**
   * executes an arbitrary function as though it was a table
   * 
   * @param functionName
   *          the name of the function
   * @param alias
   *          optional alias for the function, if not provided it will be the function name
   * @param arguments
   *          the arguments to use for the function (which will be treated as strings, they will not have the quotes added)
   * @return the function together with the query in a select statement M$: select * from dbo.function() as function oracle:
   *         select * from table(function())
   */
  <E> String functionAsTable(String functionName,
                                       Optional<String> alias,
                                       Collection<E> arguments);

  /**
   * executes an arbitrary function as though it was a column
   * 
   * @param functionName
   *          the name of the function, don't include any parenthesis, these will be added
   * @param alias
   *          optional alias for the function, if not provided it will be the function name
   * @param arguments
   *          the arguments to use for the function (which will be treated as strings, they will not have the quotes added)
   * @return the function together with the query in a select statement M$: select dbo.function() as function oracle: select
   *         function() from dual
   */
  String functionAsColumn(String functionName,
                                 Optional<String> alias,
                                 Object... arguments);

  /**
   * executes an arbitrary function as though it was a column
   * 
   * @param functionName
   *          the name of the function, don't include any parenthesis, these will be added
   * @param alias
   *          optional alias for the function, if not provided it will be the function name
   * @param arguments
   *          the arguments to use for the function (which will be treated as strings, they will not have the quotes added)
   * @return the function together with the query in a select statement M$: select dbo.function() as function oracle: select
   *         function() from dual
   */
  <E> String functionAsColumn(String functionName,
                                       Optional<String> alias,
                                       Collection<E> arguments);

  /**
   * @param days
   *          the number of days ago in the past
   * @return a timestamp in the past for creating a where clause depending on the db
   */
  String timestampInPast(String days);

  /**
   * @param days
   *          the number of days ago in the future
   * @return a timestamp in the future for creating a where clause depending on the db
   */
  String timestampInFuture(String days);

  /**
   * @param columnName
   *          the timestamp value column name
   * @return a today timestamp for creating a where clause depending on the db
   */
  String timestampToday(String columnName);

  /**
   * in the last N * 24 hours, based on the "column" provided for number of days.
   * 
   * @param days
   *          the number of days
   * @return a timestamp in the last N * 24 hours for creating a where clause depending on the db
   */
  String timestampInLastNDays(String days);

  /**
   * @param minutes
   *          the number of minutes
   * @return a timestamp N minutes ago for creating a where clause depending on the db
   */
  String timestampOlderThanNMinutes(String minutes);


  /**
   * Create a function or statement which produces a bitwise AND of the passed in statements or values. This is needed
   * since Oracles syntax is a function (bitand(x, y)), while others use an infix notation (x & y)
   * 
   * @param leftValue
   *          - The statement or value to use on the left hand side of the &
   * @param rightValue
   *          - The statement or value to use on the right hand side of the &
   * @return A bitwise AND of the passed in arguments for the DB
   */
  String bitAnd(String leftValue, String rightValue);

  /**
   * Create the SQL for a timestamp between statement. This is needed since we need to convert hardcoded timestamps into a
   * format the database understands. WHERE TIMESTAMP BETWEEN X and Y AND ...
   * 
   * @param from
   *          the from timestamp
   * @param to
   *          the to timestamp
   * @return the sql to add on to the where clause for the timestamps
   */
  String timestampBetween(String from, String to);


  /**
   * Returns the SQL for testing whether the field <code>date_fieldname</code> 
   * is set and not older than <code>days</code> days. The <code>alias</code>
   * refers to the table name.
   * 
   * @param date_fieldname
   *          the name of the date field
   * @param days
   *          a number of days
   * @param alias
   *          the table name
   * @return SQL to determine if <code>date_fieldname</code> is not older than 
   *           <code>days</code> days
   */
  String timestampNotOlderThanNDays(String date_fieldname, String days, String alias);

  /**
   * Returns a DB-specific SQL function for generating a random number between 0 and 1
   * 
   * @return the DB-specific function for generating a random number between 0 and 1
   */
  String random();

  /**
   * @return {@code true} if this Database supports the SqlType for CURSOR
   */
  boolean supportsCursorReturnType();

  /**
   * @return the SQL Type for a Stored Procedure that returns a Cursor.
   * Under Oracle this is 'OracleTypes.Cursor' which is -10.
   */
  int getCursorSqlType();

}
