package blackboard.db;

import blackboard.base.FormattedText;
import blackboard.db.impl.SafetyNetConnection;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.DataType;
import blackboard.persist.DatabaseContainer;
import blackboard.persist.Id;
import blackboard.persist.ObjectSerializationException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.RowVersion;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.RowHandler;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.mapping.FormattedTextMapping;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.util.Base64Codec;
import blackboard.util.IOUtil;
import blackboard.util.StringUtil;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Throwables;
import com.google.common.collect.FluentIterable;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.io.Writer;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import oracle.sql.BLOB;
import oracle.sql.CLOB;

import org.apache.commons.codec.binary.Base32;

/**
 * Helpful little static utility methods useful for database manipulation.
 * <p>
 * This class should be used when accessing various data types on
 * ResultSets.
 */
@SuppressWarnings("nls")
public final class DbUtil
{
  public static final String BB_INTERNAL_DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

  /**
   * One shared formatter for the whole class. SimpleDateFormat keeps mutable state, so every use
   * below synchronizes on it.
   */
  private static final SimpleDateFormat SDF = new SimpleDateFormat(BB_INTERNAL_DATETIME_FORMAT);

  private static final String BOOLEAN_VALUE_Y = "y";
  private static final String BOOLEAN_VALUE_TRUE = "true";
  private static final String BOOLEAN_VALUE_YES = "yes";

  private static final String CONSTRAINT_VIOLATION_EXCEPTION_MSG_PREFIX = "NULL value not allowed in column [";
  private static final String CONSTRAINT_VIOLATION_EXCEPTION_MSG_SUFFIX = "].";

  /**
   * The character SQL types for which toObject passes a string through unchanged.
   */
  private static final Set<Integer> CHAR_SQL_TYPES = Collections.unmodifiableSet(new HashSet<Integer>(Arrays.asList(
      Types.CLOB, Types.VARCHAR, Types.LONGVARCHAR, Types.NCLOB, Types.NVARCHAR, Types.LONGNVARCHAR, Types.CHAR, Types.NCHAR)));

  /**
   * Closes ResultSet and returns a boolean value for success or failure.
   *
   * @param rst ResultSet to close.
   * @return Returns true if the close is successful.
   */
  public static final boolean close(ResultSet rst)
  {
    boolean worked = true;

    if (rst != null)
    {
      try
      {
        // Close failures are reported only through the return value, never thrown.
        rst.close();
      }
      catch (SQLException sqle)
      {
        worked = false;
      }
    }

    return worked;
  }

  /**
   * Closes a result set. This method will catch a possible exception but will not
   * throw it. If you would like to know whether or not the result set was closed
   * then use {@link #close(ResultSet)} instead.
   * 
   * @param rst the result set to close
   */
  @Deprecated
  public static final void closeResultSet(ResultSet rst)
  {
    close(rst);
  }

  /**
   * Closes Statement and returns a boolean value for success or failure.
   *
   * @param stmt Statement to close.
   * @return Returns true if the close was successful.
   */
  public static final boolean close(Statement stmt)
  {
    boolean worked = true;

    if (stmt != null)
    {
      try
      {
        // Close failures are reported through the return value and not thrown.
        stmt.close();
      }
      catch (SQLException sqle)
      {
        worked = false;
      }
    }

    return worked;
  }

  /**
   * This method will close a statement passed to it. If an exception occurs, it
   * is not thrown.
   * 
   * @param stmt the statement to be closed
   */
  @Deprecated
  public static final void closeStatement(Statement stmt)
  {
    close(stmt);
  }

  /**
   * Closes the connection passed to it.
   * <p>
   * Note: Do not close connections programmatically.
   * 
   * @param conn the connection to be closed
   */
  @Deprecated
  public static final void closeConnection(Connection conn)
  {
    if (conn != null)
    {
      try
      {
        conn.close();
      }
      catch (SQLException e)
      {
        // don't care about exception
      }
    }
  }

  /**
   * Rollback the connection that was passed back.
   * 
   * @param conn Connection to rollback
   */
  public static final void rollbackConnection(Connection conn)
  {
    if (conn != null)
    {
      try
      {
        // Rollback failures are swallowed, so the caller cannot tell whether the rollback
        // happened.
        conn.rollback();
      }
      catch (SQLException e)
      {
        // don't care about exception
      }
    }
  }

  /**
   * Executes the remainder of a method in a transaction which will be rolled back to a savepoint if an
   * {@link SQLException} occurs.
   * This is only designed to be called on SQL DML statements such as UPDATE and DELETE, because it will not rollback
   * SQL DDL statements which may commit the transaction on their execution.  It is the responsibility of the caller to
   * know what platforms support a total rollback for the SQL statements being executed.
   * <p>
   * This method will set a savepoint on the default connection, use it to do a partial rollback on error, and
   * release it when finished.  A savepoint is only set if the connection is not in auto-commit state
   * (the database must support transactions).  If a nested call to this method is made, upon an exception, it 
   * will rollback to the savepoint specific to that call.
   * <p>
   * Sample usage:
   * <blockquote><pre><code>callWithSavepointRollback(new Callable<String>()
   *     {
   *       &#64;Override
   *       public String call() throws PersistenceException
   *       {
   *         // include code that performs outside work here ...
   *         
   *         // create the new query
   *         final InsertQuery query = ExternalQueryFactory.getInstance().loadInsert("attempt/insert");
   *         
   *         // perform the insert
   *         try
   *         {
   *           query.run();
   *         }
   *         catch (final PersistenceException pe)
   *         {
   *           // handle a specific exception within this method and attempt a retry (rollback was already attempted)
   *           // retry insert (rollback was already attempted)
   *           try
   *           {
   *             query.run();
   *           }
   *           catch (final PersistenceException pe2)
   *           {
   *             // throw the final caught exception, after last retry, to be handled elsewhere
   *             throw pe2;
   *           }
   *         }
   *         
   *         // return value here
   *         return "some value";
   *       }
   *     });</pre></code></blockquote>
   * <p>
   * It is the responsibility of the caller to catch the exception thrown, {@link PersistenceException}, and 
   * decide if the call should be retried or not.
   * 
   * @param <T> The type of return value for this method
   * @param c the code to execute (typed {@link Callable} class)
   * @return The return value on completion of the code.
   * @throws PersistenceException if an unknown exception occurs related to the database
   */
  public static <T> T callWithSavepointRollback(Callable<T> c) throws PersistenceException
  {
    Connection con = null;
    try
    {
      // Uses the shared default connection. It is handed back in the finally block whether or not
      // the callable succeeded.
      con = ConnectionManager.getDefaultConnection();
      return callWithSavepointRollback(c, con);
    }
    catch (ConnectionNotAvailableException e)
    {
      // Only a failure to obtain the connection is wrapped here. Exceptions from the callable are
      // already converted by the two-argument overload.
      throw new PersistenceException(e);
    }
    finally
    {
      ConnectionManager.releaseDefaultConnection(con);
    }
  }
  
  private static final Predicate<Throwable> INSTANCEOF_SQLEXCEPTION = new Predicate<Throwable>()
  {
    @Override
    public boolean apply(Throwable input)
    {
      return input instanceof SQLException;
    }
  };

  /**
   * Executes the remainder of a method in a transaction which will be rolled back to a savepoint if an
   * {@link SQLException} occurs. This is only designed to be called on SQL DML statements such as UPDATE and DELETE,
   * because it will not rollback SQL DDL statements which may commit the transaction on their execution. It is the
   * responsibility of the caller to know what platforms support a total rollback for the SQL statements being executed.
   * <p/>
   * This method will set a savepoint on the specified connection, use it to do a partial rollback on error, and release
   * it when finished. The connection will not be closed. A savepoint is only set if the connection is not in
   * auto-commit state (the database must support transactions). If a nested call to this method is made, upon an
   * exception, it will rollback to the savepoint specific to that call.
   * <p/>
   * Sample usage:
   *
   * <blockquote>
   *
   * <pre>
   * <code>
   *     DbUtil.callWithSavepointRollback(new Callable&lt;String&gt;()
   *     {
   *       &#064;Override
   *       public String call() throws PersistenceException
   *       {
   *         // include code that performs outside work here ...
   *
   *         // create the new query
   *         final InsertQuery query = ExternalQueryFactory.getInstance().loadInsert("attempt/insert");
   *
   *         // perform the insert
   *         try
   *         {
   *           query.run();
   *         }
   *         catch (final PersistenceException pe)
   *         {
   *           // handle a specific exception within this method and attempt a retry (rollback was already attempted)
   *           // retry insert (rollback was already attempted)
   *           try
   *           {
   *             query.run();
   *           }
   *           catch (final PersistenceException pe2)
   *           {
   *             // throw the final caught exception, after last retry, to be handled elsewhere
   *             throw pe2;
   *           }
   *         }
   *
   *         // return value here
   *         return "some value";
   *       }
   *     });
   * </code>
   * </pre>
   *
   * </blockquote>
   *
   * <p/>
   * If the Callable throws SQLExceptions it will rollback the connection
   * <p/>
   * It is the responsibility of the caller to catch the exceptions thrown, {@link PersistenceException} or
   * {@link PersistenceRuntimeException}, and decide if the call should be retried or not.
   * 
   * @param <T> The type of return value for this method
   * @param c the code to execute (typed {@link Callable} class)
   * @param con the connection to use for creating a savepoint
   * @return The return value on completion of the code.
   * @throws PersistenceException if an unknown exception occurs related to the database
   */
  public static <T> T callWithSavepointRollback(Callable<T> c, Connection con) throws PersistenceException
  {
    // Starts absent so that the finally block releases a savepoint only when this call actually
    // created one. With a null or auto-commit connection, none is ever set.
    Optional<Savepoint> savepoint = Optional.absent();

    try
    {
      //only set a savepoint if there is a connection that is not in auto-commit state
      if (null != con && !con.getAutoCommit())
      {
    	  // Each call creates its own savepoint. A nested call therefore rolls back only the work
    	  // done inside it and leaves the outer call's earlier work in the transaction.
    	  savepoint = Optional.of(con.setSavepoint());
      }

      //call the code in the transaction (potentially) marked with a savepoint
      return c.call();
    }
    catch (Exception e)
    {
      //only roll back to the savepoint if a SQLException is somewhere in the causal chain
      boolean hasSQLException = !FluentIterable.from(Throwables.getCausalChain(e)).filter(INSTANCEOF_SQLEXCEPTION).isEmpty();

      // Rolls back only to this call's savepoint, never the whole transaction. Work committed to
      // the transaction before this call survives.
      if (hasSQLException && con != null && savepoint.isPresent())
      {
        //if there was an error in the transaction, roll back to the savepoint
        try
        {
          con.rollback(savepoint.get());
        }
        catch (SQLException sqle)
        {
          // If the rollback itself fails, that failure is thrown and the original exception from
          // the callable is not propagated.
          throw new PersistenceException(sqle);
        }
      }
      
      // The two checks come before the generic wrap so callers see PersistenceException and
      // PersistenceRuntimeException unchanged, which lets them decide on a retry. Any other
      // checked or runtime exception is wrapped in a new PersistenceException.
      Throwables.propagateIfInstanceOf(e, PersistenceException.class);
      Throwables.propagateIfInstanceOf(e, PersistenceRuntimeException.class);
      
      throw new PersistenceException(e);
    }
    finally
    {
      // This runs on success and on failure alike. After a rollback to the savepoint, the
      // savepoint is still released here.
      if (con != null && savepoint.isPresent())
      {
        try
        {
          //if our DB platform supports releasing savepoints, then do it
          if (BbDatabase.getDefaultInstance().getType().getProperties().supportsReleaseSavepoint())
          {
            con.releaseSavepoint(savepoint.get());
          }
        }
        catch (SQLException se)
        {
          //if there is a problem with the connection, then there isn't anything that we can do about it, so just throw
          throw new PersistenceException(se);
        }
      }
    }
  }

  /**
   * Returns a valid BbDatabase object.
   *
   * @return A valid BbDatabase object.
   * @deprecated Use {@link #safeGetDbContainer()} and also {@link DatabaseContainer#getBbDatabase()}
   */
  @Deprecated
  public static BbDatabase safeGetBbDatabase()
  {
    // A shortcut through the persistence service's container.
    return (safeGetDbContainer().getBbDatabase());
  }

  /**
   * Returns a valid database container object.
   *
   * @return A valid database container object.
   * @deprecated use database agnostic query classes instead; see e.g. {@link ExternalSelectQuery}.
   * {@link #safeGetBbDatabase()} may still be usable in some cases
   */
  @Deprecated
  public static DatabaseContainer safeGetDbContainer()
  {
    BbPersistenceManager bbPm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();

    // The cast assumes the database persistence manager's container is a DatabaseContainer.
    DatabaseContainer dbc = (DatabaseContainer) bbPm.getContainer();

    return (dbc);
  }

  /**
   * Returns a boolean stored in a "Y" or "N" format from the ResultSet. If the column value is
   * null, the &quot;defaultIfNull&quot; value is used instead.
   *
   * @param rst The ResultSet to read data from.
   * @param strCol The column name to read from.
   * @param defaultIfNull What to return if the value of the column is <code>null</code>.
   * @return The value of the cell for the specified column.
   * @throws SQLException if a database access error occurs
   */
  public static final boolean getBoolean(ResultSet rst, String strCol, boolean defaultIfNull) throws SQLException
  {
    // A NULL column returns defaultIfNull and never throws.
    return (getBoolean(rst, strCol, defaultIfNull, Boolean.TRUE.booleanValue()));
  }

  /**
   * Returns a boolean stored in a "Y" or "N" format from the ResultSet.
   *
   * @param rst The ResultSet to read data from.
   * @param strCol The column name to read from.
   * @return The value of the cell for the specified column.
   * @throws SQLException if a database access error occurs
   * @throws ConstraintViolationException if a null value is found
   */
  public static final boolean getBoolean(ResultSet rst, String strCol)
      throws SQLException, ConstraintViolationException
  {
    // With defaultExists false, defaultIfNull is never returned. A NULL column always throws
    // ConstraintViolationException.
    return (getBoolean(rst, strCol, Boolean.FALSE.booleanValue(), Boolean.FALSE.booleanValue()));
  }

  /**
   * Returns a boolean stored in a "Y" or "N" format from the ResultSet.
   *
   * @param rst The ResultSet to read data from.
   * @param strCol The column name to read from.
   * @param defaultIfNull What to return if the value of the column is <code>null</code>.
   * @param defaultExists Whether the default is used instead of throwing an exception if a null value is found.
   * @return The value of the cell for the specified column.
   * @throws SQLException if a database access error occurs
   * @throws ConstraintViolationException if a null value is found, when defaultExists is set to false
   */
  private static final boolean getBoolean(ResultSet rst, String strCol, boolean defaultIfNull, boolean defaultExists)
      throws SQLException, ConstraintViolationException
  {
    // wasNull must be called right after the getter for the same column. Reading another column in
    // between would report that column's nullness instead.
    String val = rst.getString(strCol);
    if (!rst.wasNull())
    {
      // Any non-null value other than y, yes or true, in any case, reads as false. That includes
      // "N", "0" and the empty string.
      return (safeBoolean(val));
    }

    if (defaultExists)
    {
      return (defaultIfNull);
    }
    String msg = CONSTRAINT_VIOLATION_EXCEPTION_MSG_PREFIX + strCol + CONSTRAINT_VIOLATION_EXCEPTION_MSG_SUFFIX;
    throw new ConstraintViolationException(msg, msg);
  }

  /**
   * Determines the correct boolean value, thus accounting for all foreseeable values within the db.
   * 
   * @param val value in db to examine
   * @return true/false
   */
  public static final boolean safeBoolean(String val)
  {
    /*
     * Ideally, the db value will be 'Y' or 'N'
     */
    boolean isYes = BOOLEAN_VALUE_Y.equalsIgnoreCase(val) || BOOLEAN_VALUE_YES.equalsIgnoreCase(val);
    // Accepts "y", "yes" and "true" in any letter case. A null value falls through to false,
    // because equalsIgnoreCase(null) is false.
    return isYes || BOOLEAN_VALUE_TRUE.equalsIgnoreCase(val);
  }

  /**
   * Sets the given value in the statement based on the fact that the data can be represented by
   * the value 'Y' (for TRUE), or 'N' (for FALSE).
   *
   * @param stmt PreparedStatement to set the value into.
   * @param pos Position in the statement to set the value at.
   * @param value Boolean value
   * @throws SQLException if a database access error occurs
   */
  public static final void setBoolean(PreparedStatement stmt, int pos, Boolean value)
      throws SQLException
  {
    if (value != null)
    {
      setString(stmt, pos, DbUtil.booleanToYN(value.booleanValue()));
    }
    else
    {
      setString(stmt, pos, null);
    }
  }

  /**
   * Sets the given value in the statement based on the fact that the data can be represented by
   * the value 'Y' (for TRUE), or 'N' (for FALSE).
   *
   * @param stmt PreparedStatement to set the value into.
   * @param pos Position in the statement to set the value at.
   * @param value boolean value
   * @throws SQLException if a database access error occurs
   */
  public static final void setBoolean(PreparedStatement stmt, int pos, boolean value)
      throws SQLException
  {
    setString(stmt, pos, DbUtil.booleanToYN(value));
  }

  /**
   * Returns a Calendar object from the ResultSet. If the column value is null, the
   * &quot;defaultIfNull&quot; value is used instead.
   *
   * @param rst ResultSet to read data from.
   * @param strCol Column name to read from.
   * @param defaultIfNull What to return if the value of the column is <code>null</code>.
   * @return Returns the value from the database if it's not null. Returns defaultIfNull if
   * database value is <code>null</code>.
   * @throws SQLException if a database access error occurs
   */
  public static final Calendar getCalendar(ResultSet rst, String strCol, Calendar defaultIfNull)
      throws SQLException
  {
    return (getCalendar(rst, strCol, defaultIfNull, Boolean.TRUE.booleanValue()));
  }

  /**
   * Returns a Calendar object from the ResultSet.
   *
   * @param rst ResultSet to read data from.
   * @param strCol Column name to read from.
   * @return Returns the value from the database.
   * @throws SQLException if a database access error occurs
   * @throws ConstraintViolationException if a null value is found
   */
  public static final Calendar getCalendar(ResultSet rst, String strCol)
      throws SQLException, ConstraintViolationException
  {
    return (getCalendar(rst, strCol, null, Boolean.FALSE.booleanValue()));
  }

  /**
   * Returns the Calendar object found in the ResultSet.
   *
   * @param rst ResultSet to read data from.
   * @param strCol Column name to read from.
   * @param defaultIfNull What to return if the value of the column is <code>null</code>.
   * @param defaultExists Whether the default is used instead of throwing an exception if a null value is found.
   * @return The value found in the column.
   * @throws SQLException if a database access error occurs
   * @throws ConstraintViolationException if a null value is found, when defaultExists is set to false
   */
  private static final Calendar getCalendar(ResultSet rst, String strCol,
                                            Calendar defaultIfNull, boolean defaultExists)
      throws SQLException
  {
    Timestamp ts = rst.getTimestamp(strCol);
    if (!rst.wasNull())
    {
      return (safeCalendar(ts));
    }

    if (defaultExists)
    {
      return (defaultIfNull);
    }
    String msg = CONSTRAINT_VIOLATION_EXCEPTION_MSG_PREFIX + strCol
        + CONSTRAINT_VIOLATION_EXCEPTION_MSG_SUFFIX;
    throw new ConstraintViolationException(msg, msg);
  }

  /**
   * Create and return a {@link Calendar} object given the supplied {@link Timestamp}.
   * 
   * @param ts the timestamp to parse
   * @return a new Calendar with the same or null if <code>ts</code> was null
   */
  public static final Calendar safeCalendar(Timestamp ts)
  {
    if (ts == null)
    {
      return (null);
    }

    else
    {
      // Uses the JVM default time zone and locale for the new Calendar.
      Calendar cal = Calendar.getInstance();
      cal.setTime(ts);

      return (cal);
    }
  }

  /**
   * Perform a query to retrieve the current Calendar from the database
   * 
   * @return The database calendar object
   * @throws PersistenceException if there is a problem retrieving the database date
   */
  public static final Calendar getCurrentDbCalendar() throws PersistenceException
  {
    String dateColName = "db_date";

    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("core/util_db_specific/getDate");

    query.setVariable("dateColName", dateColName);

    RowHandler rowHandler = new RowHandler()
    {
      public Object processRow(SelectQuery query, ResultSet rst) throws SQLException, PersistenceException
      {
        // Reads the column name assigned through the dateColName variable above. The two strings
        // must stay the same.
        return (DbUtil.getCalendar(rst, "db_date"));
      }
    };

    query.setRowHandler(rowHandler);
    query.run();

    QueryLoader<Calendar> loader = new QueryLoader<Calendar>();

    List<Calendar> results = loader.getResults(query);

    // The query is expected to return one row. An empty result makes get(0) throw instead of
    // returning null.
    return (results.get(0));
  }

  /**
   * Sets a Calendar to a PreparedStatement in its default format, which happens to be a
   * Timestamp. Null values are handled fine.
   *
   * @param stmt PreparedStatement to be set into.
   * @param pos Column position to set into.
   * @param value Calendar object that contains value to set.
   * @throws SQLException if a database access error occurs
   */
  public static final void setCalendar(PreparedStatement stmt, int pos, Calendar value)
      throws SQLException
  {
    if (value != null)
    {
      // The Calendar's instant is kept in milliseconds, but its time zone is not passed to the
      // driver.
      stmt.setTimestamp(pos, new Timestamp(value.getTime().getTime()));
    }
    else
    {
      // A null Calendar is bound as a typed NULL so drivers that need a type accept it.
      stmt.setNull(pos, Types.TIMESTAMP);
    }
  }

  /**
   * Returns a char value from a column of a ResultSet. If the column is <code>null</code>,
   * the &quot;defaultIfNull&quot; value is used instead.
   *
   * @param rst ResultSet to process.
   * @param strCol Column name to read from.
   * @param defaultIfNull What to return if the value of the column is <code>null</code>.
   * @return Returns the value of the column cast to char if it's not <code>null</code>. Returns
   *      the defaultIfNull value if the database value is <code>null</code>.
   * @throws SQLException if a database access error occurs
   */
  public static final char getChar(ResultSet rst, String strCol, char defaultIfNull)
      throws SQLException
  {
    return (getChar(rst, strCol, defaultIfNull, Boolean.TRUE.booleanValue()));
  }

  /**
   * Returns a char value from a column of a ResultSet.
   *
   * @param rst ResultSet to process.
   * @param strCol Column name to read from.
   * @return Returns the value of the column cast to char.
   * @throws SQLException if a database access error occurs
   * @throws ConstraintViolationException if a null value is found
   */
  public static final char getChar(ResultSet rst, String strCol)
      throws SQLException, ConstraintViolationException
  {
    return (getChar(rst, strCol, (char) 0, Boolean.FALSE.booleanValue()));
  }

  /**
   * Returns a char value from a column of a ResultSet.
   *
   * @param rst ResultSet to process.
   * @param strCol Column name to read from.
   * @param defaultIfNull What to return if the value of the column is <code>null</code>.
   * @param defaultExists Whether the default is used instead of throwing an exception if a null value is found.
   * @return Returns the value of the column cast to char.
   * @throws SQLException if a database access error occurs
   * @throws ConstraintViolationException if a null value is found, when defaultExists is set to false
   */
  private static final char getChar(ResultSet rst, String strCol, char defaultIfNull,
                                    boolean defaultExists)
      throws SQLException
  {
    String str = rst.getString(strCol);
    // An empty string is treated like SQL NULL. It returns the default, or with no default throws
    // ConstraintViolationException, since there is no first character.
    if (!rst.wasNull() && str.length() > 0)
    {
      return (str.charAt(0));
    }

    if (defaultExists)
    {
      return (defaultIfNull);
    }
    String msg = CONSTRAINT_VIOLATION_EXCEPTION_MSG_PREFIX + strCol
        + CONSTRAINT_VIOLATION_EXCEPTION_MSG_SUFFIX;
    throw new ConstraintViolationException(msg, msg);
  }

  /**
   * Set char value in a PreparedStatement.
   *
   * @param stmt PreparedStatement to set value into.
   * @param pos Column position to write the data.
   * @param value char data to write.
   * @throws SQLException if a database access error occurs
   */
  public static final void setChar(PreparedStatement stmt, int pos, char value)
      throws SQLException
  {
    setString(stmt, pos, String.valueOf(value));
  }

  /**
   * Set Character object in a PreparedStatement.
   *
   * @param stmt PreparedStatement to set value into.
   * @param pos Column position to write the data.
   * @param value Character object to write.
   * @throws SQLException if a database access error occurs
   */
  public static void setChar(PreparedStatement stmt, int pos, Character value) throws SQLException
  {
    if (value != null)
    {
      setString(stmt, pos, value.toString());
    }
    else
    {
      // A null Character is bound as CHAR NULL, unlike setChar(char), which always binds a value.
      stmt.setNull(pos, Types.CHAR);
    }
  }

  /**
   * Returns String read from CLOB inside ResultSet or the default value if the database value is <code>null</code>.
   *
   * @param ctx Current database context.
   * @param rst ResultSet to read data from.
   * @param strCol Column name to read from.
   * @param defaultIfNull What to return if the value of the column is <code>null</code>.
   * @return Returns String read from CLOB inside ResultSet, or defaultIfNull if database value is <code>null</code>.
   * @throws SQLException if a database access error occurs
   */
  public static final String getClob(BbDatabase ctx, ResultSet rst, String strCol,
                                     String defaultIfNull) throws SQLException
  {
    return (getClob(ctx, rst, strCol, defaultIfNull, Boolean.TRUE.booleanValue()));
  }

  /**
   * Returns String read from CLOB inside current row of ResultSet.
   *
   * @param ctx Current database context.
   * @param rst ResultSet to read data from.
   * @param strCol Column name to read from.
   * @return String read from CLOB.
   * @throws SQLException if a database access error occurs
   * @throws ConstraintViolationException if a null value is found
   */
  public static final String getClob(BbDatabase ctx, ResultSet rst, String strCol)
      throws SQLException, ConstraintViolationException
  {
    return (getClob(ctx, rst, strCol, null, Boolean.FALSE.booleanValue()));
  }

  /**
   * Returns String read from CLOB inside current row of ResultSet.
   *
   * @param ctx Current database context.
   * @param rst ResultSet to read data from.
   * @param strCol Column name to read from.
   * @param defaultIfNull What to return if the value of the column is <code>null</code>.
   * @param defaultExists Whether the default is used instead of throwing an exception if a null value is found.
   * @return String read from CLOB.
   * @throws SQLException if a database access error occurs
   * @throws ConstraintViolationException if a null value is found, when defaultExists is set to false
   */
  private static final String getClob(BbDatabase ctx, ResultSet rst, String strCol,
                                      String defaultIfNull, boolean defaultExists)
      throws SQLException
  {
    // Platforms without LOB support store the value in an ordinary column, so it is read with
    // getString or getBytes instead. The null and default handling is the same on both paths.
    if (ctx.getDescriptor().supportsLob())
    {
      Clob clob = rst.getClob(strCol);
      // The null Clob check also covers drivers that return null without setting wasNull.
      if (!rst.wasNull() && clob != null)
      {
        // JDBC LOB positions start at 1. The length is cast to int, so the whole value must fit in
        // one Java String.
        return (clob.getSubString(1, (int) clob.length()));
      }
      else if (defaultExists)
      {
        return (defaultIfNull);
      }
      String msg = CONSTRAINT_VIOLATION_EXCEPTION_MSG_PREFIX + strCol
          + CONSTRAINT_VIOLATION_EXCEPTION_MSG_SUFFIX;
      throw new ConstraintViolationException(msg, msg);
    }
    else
    {
      String ret = rst.getString(strCol);
      if (!rst.wasNull())
      {
        return (ret);
      }
      else if (defaultExists)
      {
        return (defaultIfNull);
      }
      String msg = CONSTRAINT_VIOLATION_EXCEPTION_MSG_PREFIX + strCol
          + CONSTRAINT_VIOLATION_EXCEPTION_MSG_SUFFIX;
      throw new ConstraintViolationException(msg, msg);
    }
  }

  /**
   * Set String data to a CLOB column in a PreparedStatement.
   *
   * @param ctx Current database context
   * @param stmt PreparedStatement to set values into.
   * @param pos Column position to write the data.
   * @param value String to write into the CLOB.
   * @throws SQLException if a database access error occurs
   */
  public static final void setClob(BbDatabase ctx, PreparedStatement stmt, int pos, String value)
      throws SQLException
  {
    // Binding is delegated to the platform's statement helper, because each database handles LOB
    // parameters differently.
    ctx.getType().getStatements().setClob(stmt, pos, value);
  }

  /**
   * Set String data to a NCLOB column in a PreparedStatement.
   *
   * @param ctx Current database context
   * @param stmt PreparedStatement to set values into.
   * @param pos Column position to write the data.
   * @param value String to write into the NCLOB.
   * @throws SQLException if a database access error occurs
   */
  public static final void setNClob(BbDatabase ctx, PreparedStatement stmt, int pos, String value)
      throws SQLException
  {
    // Delegated to the platform's statement helper, as for setClob.
    ctx.getType().getStatements().setNClob(stmt, pos, value);
  }

  /**
   * Returns byte array read from BLOB inside current row of ResultSet.
   *
   * @param ctx Current database context.
   * @param rst ResultSet to read data from.
   * @param strCol Column name to read from.
   * @return Byte array read from BLOB.
   * @throws SQLException if a database access error occurs
   * @throws ConstraintViolationException if a null value is found
   */
  public static final byte[] getBlob(BbDatabase ctx, ResultSet rst, String strCol)
      throws SQLException, ConstraintViolationException
  {
    return (getBlob(ctx, rst, strCol, null, Boolean.FALSE.booleanValue()));
  }

  /**
   * Returns byte array read from BLOB inside current row of ResultSet.
   *
   * @param ctx Current database context.
   * @param rst ResultSet to read data from.
   * @param strCol Column name to read from.
   * @param defaultIfNull What to return if the value of the column is <code>null</code>.
   * @param defaultExists Whether the default is used instead of throwing an exception if a null value is found.
   * @return Byte array read from BLOB.
   * @throws SQLException if a database access error occurs
   * @throws ConstraintViolationException if a null value is found, when defaultExists is set to false
   */
  private static final byte[] getBlob(BbDatabase ctx, ResultSet rst, String strCol,
                                      byte[] defaultIfNull, boolean defaultExists)
      throws SQLException
  {
    if (ctx.getDescriptor().supportsLob())
    {
      Blob blob = rst.getBlob(strCol);
      if (!rst.wasNull() && blob != null)
      {
        // Positions start at 1 here too. The cast to int limits a single read to what fits in one
        // byte array.
        return (blob.getBytes(1, (int) blob.length()));
      }
      else if (defaultExists)
      {
        return (defaultIfNull);
      }
      String msg = CONSTRAINT_VIOLATION_EXCEPTION_MSG_PREFIX + strCol
          + CONSTRAINT_VIOLATION_EXCEPTION_MSG_SUFFIX;
      throw new ConstraintViolationException(msg, msg);
    }
    else
    {
      byte[] ret = rst.getBytes(strCol);
      if (!rst.wasNull())
      {
        return (ret);
      }
      else if (defaultExists)
      {
        return (defaultIfNull);
      }
      String msg = CONSTRAINT_VIOLATION_EXCEPTION_MSG_PREFIX + strCol
          + CONSTRAINT_VIOLATION_EXCEPTION_MSG_SUFFIX;
      throw new ConstraintViolationException(msg, msg);
    }
  }

  /**
   * Returns byte array read from BLOB inside ResultSet or the default value if the database value is <code>null</code>.
   *
   * @param ctx Current database context.
   * @param rst ResultSet to read data from.
   * @param strCol Column name to read from.
   * @param defaultIfNull What to return if the value of the column is <code>null</code>.
   * @return Byte array read from BLOB, or defaultIfNull if database value is <code>null</code>.
   * @throws SQLException if a database access error occurs
   */
  public static final byte[] getBlob(BbDatabase ctx, ResultSet rst, String strCol,
                                     byte[] defaultIfNull) throws SQLException
  {
    return (getBlob(ctx, rst, strCol, defaultIfNull, Boolean.TRUE.booleanValue()));
  }

  /**
   * Set byte array to a BLOB column in a PreparedStatement.
   *
   * @param ctx Current database context
   * @param stmt PreparedStatement to set values into.
   * @param pos Column position to write the data.
   * @param value byte array to write into the BLOB.
   * @throws SQLException if a database access error occurs
   */
  public static final void setBlob(BbDatabase ctx, PreparedStatement stmt, int pos, byte[] value)
      throws SQLException
  {
    // Delegated to the platform's statement helper for binding BLOBs.
    ctx.getType().getStatements().setBlob(stmt, pos, value);
  }

  /**
   * Set binary data to a BLOB column inside a ResultSet. While rst.setBlob() is not specific to Oracle,
   * the BLOB class is!
   *
   * Note: use the connection safety net proxy instead to set Blob columns
   *
   * @param rst ResultSet to set values into.
   * @param pos Column position to write the data.
   * @param value byte array to write into the BLOB.
   * @throws SQLException if a database access error occurs
   */
  @Deprecated
  public static void setBlob(ResultSet rst, int pos, byte[] value) throws SQLException
  {
    // A null value is written as an empty BLOB, not SQL NULL.
    if (value == null)
    {
      value = new byte[0];
    }

    OutputStream myStream = null;
    try
    {
      // The cast requires the Oracle driver's BLOB. Other drivers fail here, and the failure
      // surfaces as a SQLException.
      BLOB myBlob = (BLOB) rst.getBlob(pos);
      myStream = myBlob.getBinaryOutputStream();
      myStream.write(value);
      myStream.flush();
    }
    catch (Exception e)
    {
      // All failures, including I/O and cast errors, are rethrown as SQLException with the
      // original exception as the cause.
      throw new SQLException(e.getMessage(), e);
    }
    finally
    {
      IOUtil.silentClose(myStream);
    }
  }

  /**
   * Set binary data to a BLOB column inside a ResultSet. While rst.setBlob() is not specific to Oracle,
   * the BLOB class is!
   *
   * Note: use the connection safety net proxy instead to set Blob columns
   *
   * @param rst ResultSet to set values into.
   * @param pos Column position to write the data.
   * @param value binary stream to write.
   * @throws SQLException if a database access error occurs
   */
  @Deprecated
  public static void setBlob(ResultSet rst, int pos, InputStream value) throws SQLException
  {
    OutputStream myStream = null;
    try
    {
      BLOB myBlob = (BLOB) rst.getBlob(pos);
      myStream = myBlob.getBinaryOutputStream();
      IOUtil.writeInputStreamToOutputStream(value, myStream);
      myStream.flush();
    }
    catch (Exception e)
    {
      throw new SQLException(e.getMessage(), e);
    }
    finally
    {
      IOUtil.silentClose(myStream);
    }
  }

  /**
   * Sets the given byte array value in the statement.
   *
   * @param stmt PreparedStatement to set the value into.
   * @param pos Position in the statement to set the value at.
   * @param value Byte array value
   * @throws SQLException if a database access error occurs
   */
  public static final void setBytes(PreparedStatement stmt, int pos, byte[] value)
      throws SQLException
  {
    if (value != null)
    {
      stmt.setBytes(pos, value);
    }
    else
    {
      // A null array is bound as VARBINARY NULL.
      stmt.setNull(pos, Types.VARBINARY);
    }
  }

  /**
   * Set String data to a CLOB column inside a ResultSet. While rst.setClob() is not specific to Oracle,
   * the CLOB class is!
   *
   * Note: use the connection safety net proxy instead to set Clob columns
   *
   * @param rst ResultSet to set values into.
   * @param pos Column position to write the data.
   * @param value string to write into the CLOB.
   * @throws SQLException if a database access error occurs
   */
  @Deprecated
  public static void setClob(ResultSet rst, int pos, String value) throws SQLException
  {
    // A null value is written as an empty CLOB, not SQL NULL.
    if (value == null)
    {
      value = "";
    }

    Writer writer = null;
    try
    {
      // The cast requires the Oracle driver's CLOB, so this works only on Oracle connections.
      CLOB myClob = (CLOB) rst.getClob(pos);
      writer = myClob.getCharacterOutputStream();
      writer.write(value);
      writer.flush();
    }
    catch (Exception e)
    {
      throw new SQLException(e.getMessage(), e);
    }
    finally
    {
      IOUtil.silentClose(writer);
    }
  }

  /**
   * Set String data to a CLOB column inside a ResultSet. While rst.setClob() is not specific to Oracle,
   * the CLOB class is!
   *
   * Note: use the connection safety net proxy instead to set Clob columns
   *
   * @param rst ResultSet to set values into.
   * @param pos Column position to write the data.
   * @param value stream of characters to write into the CLOB.
   * @throws SQLException if a database access error occurs
   */
  @Deprecated
  public static void setClob(ResultSet rst, int pos, InputStream value) throws SQLException
  {
    InputStreamReader isr = null;
    Writer writer = null;
    try
    {
      CLOB myClob = (CLOB) rst.getClob(pos);
      writer = myClob.getCharacterOutputStream();
      // Decodes with the platform default charset, so the stream must be encoded in it.
      isr = new InputStreamReader(value);
      IOUtil.writeReaderToWriter(isr, writer);
      writer.flush();
    }
    catch (Exception e)
    {
      throw new SQLException(e.getMessage(), e);
    }
    finally
    {
      // The writer is closed first so its content reaches the CLOB, and then the reader is closed.
      IOUtil.silentClose(writer);
      IOUtil.silentClose(isr);
    }
  }

  /**
   * Returns a double from the ResultSet. If the column value is null, the
   * &quot;defaultIfNull&quot; value is used instead.
   *
   * @param rst the result set containing the value
   * @param strCol the name of the column
   * @param defaultIfNull value to use if the column is null
   * @return the value in the column
   * @throws SQLException if a database access error occurs
   */
  public static double getDouble(ResultSet rst, String strCol, double defaultIfNull)
      throws SQLException
  {
    return (getDouble(rst, strCol, defaultIfNull, Boolean.TRUE.booleanValue()));
  }

  /**
   * Returns a double from the ResultSet.
   *
   * @param rst the result set containing the value
   * @param strCol the name of the column
   * @return the value in the column
   * @throws SQLException if a database access error occurs
   * @throws ConstraintViolationException if a null value is found
   */
  public static double getDouble(ResultSet rst, String strCol)
      throws SQLException, ConstraintViolationException
  {
    // Double.MIN_VALUE is only a placeholder here. With defaultExists false it is never returned,
    // because NULL throws.
    return (getDouble(rst, strCol, Double.MIN_VALUE, Boolean.FALSE.booleanValue()));
  }

  /**
   * Returns the double.
   *
   * @param rst the result set containing the value
   * @param strCol the name of the column
   * @param defaultIfNull value to use if the column is null
   * @param defaultExists Whether the default is used instead of throwing an exception if a null value is found.
   * @return the value in the column
   * @throws SQLException if a database access error occurs
   * @throws ConstraintViolationException if a null value is found, when defaultExists is set to false
   */
  private static double getDouble(ResultSet rst, String strCol, double defaultIfNull,
                                  boolean defaultExists)
      throws SQLException, ConstraintViolationException
  {
    // getDouble returns 0 for SQL NULL, so wasNull decides.
    double num = rst.getDouble(strCol);
    if (!rst.wasNull())
    {
      return (num);
    }

    if (defaultExists)
    {
      return (defaultIfNull);
    }
    String msg = CONSTRAINT_VIOLATION_EXCEPTION_MSG_PREFIX + strCol
        + CONSTRAINT_VIOLATION_EXCEPTION_MSG_SUFFIX;
    throw new ConstraintViolationException(msg, msg);
  }

  /**
   * Set double value in a PreparedStatement.
   *
   * @param stmt PreparedStatement to set value into.
   * @param pos Column position to write the data.
   * @param value double data to write.
   * @throws SQLException if a database access error occurs
   */
  public static void setDouble(PreparedStatement stmt, int pos, double value)
      throws SQLException
  {
    stmt.setDouble(pos, value);
  }

  /**
   * Set Double object in a PreparedStatement.
   *
   * @param stmt PreparedStatement to set value into.
   * @param pos Column position to write the data.
   * @param value Double object to write.
   * @throws SQLException if a database access error occurs
   */
  public static void setDouble(PreparedStatement stmt, int pos, Double value) throws SQLException
  {
    if (value != null)
    {
      stmt.setDouble(pos, value.doubleValue());
    }
    else
    {
      stmt.setNull(pos, Types.DOUBLE);
    }
  }

  /**
   * Returns a float from the ResultSet. If the column value is null, the
   * &quot;defaultIfNull&quot; value is used instead.
   *
   * @param rst the result set containing the value
   * @param strCol the name of the column
   * @param defaultIfNull what to return if the value of the column is null
   * @return the value of the column as float
   * @throws SQLException if a database access error occurs
   */
  public static float getFloat(ResultSet rst, String strCol, float defaultIfNull)
      throws SQLException
  {
    return (getFloat(rst, strCol, defaultIfNull, Boolean.TRUE.booleanValue()));
  }

  /**
   * Returns a float from the ResultSet.
   *
   * @param rst the result set containing the value
   * @param strCol the name of the column
   * @return the value of the column as float
   * @throws SQLException if a database access error occurs
   * @throws ConstraintViolationException if a null value is found
   */
  public static float getFloat(ResultSet rst, String strCol)
      throws SQLException, ConstraintViolationException
  {
    // Float.MIN_VALUE is a placeholder in the same way and is never returned.
    return (getFloat(rst, strCol, Float.MIN_VALUE, Boolean.FALSE.booleanValue()));
  }

  /**
   * Returns the float value from the ResultSet for the specified column. If the value is <code>null</code> then the
   * value pass in is returned.
   *
   * @param rst ResultSet to read from.
   * @param strCol Column in the ResultSet to read.
   * @param defaultIfNull The value to use if the data in the database is <code>null</code>.
   * @param defaultExists Whether the default is used instead of throwing an exception if a null value is found.
   * @return The value in the ResultSet for the given column.
   * @throws SQLException if a database access error occurs
   * @throws ConstraintViolationException if a null value is found, when defaultExists is set to false
   */
  private static float getFloat(ResultSet rst, String strCol, float defaultIfNull, boolean defaultExists)
      throws SQLException, ConstraintViolationException
  {
    // getFloat returns 0 for SQL NULL, so wasNull decides.
    float num = rst.getFloat(strCol);
    if (!rst.wasNull())
    {
      return (num);
    }

    if (defaultExists)
    {
      return (defaultIfNull);
    }
    String msg = CONSTRAINT_VIOLATION_EXCEPTION_MSG_PREFIX + strCol
        + CONSTRAINT_VIOLATION_EXCEPTION_MSG_SUFFIX;
    throw new ConstraintViolationException(msg, msg);
  }

  /**
   * Set float in a PreparedStatement.
   *
   * @param stmt PreparedStatement to set value into.
   * @param pos Column position to write the data.
   * @param value float to write.
   * @throws SQLException if a database access error occurs
   */
  public static void setFloat(PreparedStatement stmt, int pos, float value) throws SQLException
  {
    stmt.setFloat(pos, value);
  }

  /**
   * Set Float object in a PreparedStatement.
   *
   * @param stmt PreparedStatement to set value into.
   * @param pos Column position to write the data.
   * @param value Float object to write.
   * @throws SQLException if a database access error occurs
   */
  public static void setFloat(PreparedStatement stmt, int pos, Float value) throws SQLException
  {
    if (value != null)
    {
      stmt.setFloat(pos, value.floatValue());
    }
    else
    {
      stmt.setNull(pos, Types.FLOAT);
    }
  }

  /**
   * Builds an {@link Id} object based upon a long read from the database. A NULL
   * value or -2 from the DB gives a <code>null</code> Id.
   *
   * @param rst the ResultSet to read the Id from.
   * @param strCol the column name to read from.
   * @param dataType the type of Id.
   * @return <code>null</code> if rst has NULL or -2 in it, Id.UNSET_ID for -1.
   * Otherwise it builds up an Id representing the value.
   * @throws ConstraintViolationException if database value is null
   * @throws SQLException if a database access error occurs
   */
  public static Id getId(ResultSet rst, String strCol, DataType dataType) throws ConstraintViolationException, SQLException
  {
    // -2 is the sentinel handed to getLong for SQL NULL. A column that really stores -2 is
    // indistinguishable from NULL and also yields a null Id.
    final long ID_LONG_IF_NULL = -2;

    // instead of using Bb5Id but a placeholder Id as the
    // "this value is null" value we should be using an
    // actual null value. Otherwise we would have to
    // handle nulls differently throughout the code.
    long idLong = getLong(rst, strCol, ID_LONG_IF_NULL, true);

    // the null check has to come _before_ the check with the unset Id
    if (ID_LONG_IF_NULL == idLong)
      return null;

    // -1 is the stored form of an unset Id. This check must come after the NULL check, because the
    // two sentinels differ and NULL must never become UNSET_ID.
    if (-1L == idLong)
      return Id.UNSET_ID;

    // Any other value, including 0 and other negatives, becomes a real Id of the given data type.
    return Id.toId(dataType, idLong);
  }

  /**
   * Returns an integer from the ResultSet. If the column value is null, the
   * &quot;defaultIfNull&quot; value is used instead.
   *
   * @param rst the result set containing the value
   * @param strCol the name of the column
   * @param defaultIfNull what to return if the value of the column is null
   * @return the value of the column as an integer
   * @throws SQLException if a database access error occurs
   */
  public static int getInteger(ResultSet rst, String strCol, int defaultIfNull)
      throws SQLException
  {
    return (getInteger(rst, strCol, defaultIfNull, Boolean.TRUE.booleanValue()));
  }

  /**
   * Returns an integer from the ResultSet.
   *
   * @param rst the result set containing the value
   * @param strCol the name of the column
   * @return the value of the column as integer
   * @throws SQLException if a database access error occurs
   * @throws ConstraintViolationException if a null value is found
   */
  public static int getInteger(ResultSet rst, String strCol)
      throws SQLException, ConstraintViolationException
  {
    // Integer.MIN_VALUE is never returned, since NULL throws.
    return (getInteger(rst, strCol, Integer.MIN_VALUE, Boolean.FALSE.booleanValue()));
  }

  /**
   * Returns the int value from the ResultSet for the specified column. If the value is <code>null</code> then the
   * value pass in is returned.
   *
   * @param rst ResultSet to read from.
   * @param strCol Column in the ResultSet to read.
   * @param defaultIfNull The value to use if the data in the database is <code>null</code>.
   * @param defaultExists Whether the default is used instead of throwing an exception if a null value is found.
   * @return The value in the ResultSet for the given column.
   * @throws SQLException if a database access error occurs
   * @throws ConstraintViolationException if a null value is found, when defaultExists is set to false
   */
  private static int getInteger(ResultSet rst, String strCol, int defaultIfNull, boolean defaultExists)
      throws SQLException, ConstraintViolationException
  {
    // getInt returns 0 for SQL NULL. A stored 0 and NULL are told apart only by wasNull.
    int num = rst.getInt(strCol);
    if (!rst.wasNull())
    {
      return (num);
    }

    if (defaultExists)
    {
      return (defaultIfNull);
    }
    String msg = CONSTRAINT_VIOLATION_EXCEPTION_MSG_PREFIX + strCol
        + CONSTRAINT_VIOLATION_EXCEPTION_MSG_SUFFIX;
    throw new ConstraintViolationException(msg, msg);
  }

  /**
   * Set int in a PreparedStatement.
   *
   * @param stmt PreparedStatement to set value into.
   * @param pos Column position to write the data.
   * @param value int to write.
   * @throws SQLException if a database access error occurs
   */
  public static void setInteger(PreparedStatement stmt, int pos, int value) throws SQLException
  {
    stmt.setInt(pos, value);
  }

  /**
   * Set Integer object in a PreparedStatement.
   *
   * @param stmt PreparedStatement to set value into.
   * @param pos Column position to write the data.
   * @param value Integer object to write.
   * @throws SQLException if a database access error occurs
   */
  public static void setInteger(PreparedStatement stmt, int pos, Integer value) throws SQLException
  {
    if (value != null)
    {
      stmt.setInt(pos, value.intValue());
    }
    else
    {
      stmt.setNull(pos, Types.INTEGER);
    }
  }

  /**
   * Returns a long from the ResultSet. If the column value is null, the
   * &quot;defaultIfNull&quot; value is used instead.
   *
   * @param rst the result set containing the value
   * @param strCol the name of the column
   * @param defaultIfNull what to return if the value of the column is null
   * @return the value in the column as a long
   * @throws SQLException if a database access error occurs
   */
  public static long getLong(ResultSet rst, String strCol, long defaultIfNull) throws SQLException
  {
    return (getLong(rst, strCol, defaultIfNull, Boolean.TRUE.booleanValue()));
  }

  /**
   * Returns a long from the ResultSet.
   *
   * @param rst the result set containing the value
   * @param strCol the name of the column
   * @return the value in the column as a long
   * @throws SQLException if a database access error occurs
   * @throws ConstraintViolationException if a null value is found
   */
  public static long getLong(ResultSet rst, String strCol)
      throws SQLException, ConstraintViolationException
  {
    // Long.MIN_VALUE is never returned, since NULL throws.
    return (getLong(rst, strCol, Long.MIN_VALUE, Boolean.FALSE.booleanValue()));
  }

  /**
   * Returns the long value from the ResultSet for the specified column. If the value is <code>null</code> then the
   * value pass in is returned.
   *
   * @param rst ResultSet to read from.
   * @param strCol Column in the ResultSet to read.
   * @param defaultIfNull The value to use if the data in the database is <code>null</code>.
   * @param defaultExists Whether the default is used instead of throwing an exception if a null value is found.
   * @return The value in the ResultSet for the given column.
   * @throws SQLException if a database access error occurs
   * @throws ConstraintViolationException if a null value is found, when defaultExists is set to false
   */
  private static long getLong(ResultSet rst, String strCol, long defaultIfNull, boolean defaultExists)
      throws SQLException, ConstraintViolationException
  {
    // getLong returns 0 for SQL NULL, which is why wasNull, not the value, decides whether the
    // column was NULL.
    long num = rst.getLong(strCol);
    if (!rst.wasNull())
    {
      return (num);
    }

    if (defaultExists)
    {
      return (defaultIfNull);
    }
    String msg = CONSTRAINT_VIOLATION_EXCEPTION_MSG_PREFIX + strCol
        + CONSTRAINT_VIOLATION_EXCEPTION_MSG_SUFFIX;
    throw new ConstraintViolationException(msg, msg);
  }

  /**
   * Set long in a PreparedStatement.
   *
   * @param stmt PreparedStatement to set value into.
   * @param pos Column position to write the data.
   * @param value long to write.
   * @throws SQLException if a database access error occurs
   */
  public static void setLong(PreparedStatement stmt, int pos, long value) throws SQLException
  {
    stmt.setLong(pos, value);
  }

  /**
   * Set Long object in a PreparedStatement.
   *
   * @param stmt PreparedStatement to set value into.
   * @param pos Column position to write the data.
   * @param value Long object to write.
   * @throws SQLException if a database access error occurs
   */
  public static void setLong(PreparedStatement stmt, int pos, Long value) throws SQLException
  {
    if (value != null)
    {
      stmt.setLong(pos, value.longValue());
    }
    else
    {
      stmt.setNull(pos, Types.BIGINT);
    }
  }

  /**
   * Returns Object from the ResultSet. If the column value is null, the
   * &quot;defaultIfNull&quot; value is used instead.<br>
   * This is not compressed.
   *
   * @param rst ResultSet to read data from.
   * @param strCol Column name to read from.
   * @param defaultIfNull What to return if the value of the column is <code>null</code>.
   * @return Returns the value from the database if it's not null. Returns defaultIfNull if
   * database value is <code>null</code>.
   * @throws SQLException if a database access error occurs or if there is a problem with
   * deserialization
   * @throws ObjectSerializationException if there is a problem with deserialization
   */
  public static Object getObject(ResultSet rst, String strCol, Object defaultIfNull)
      throws SQLException, ObjectSerializationException
  {
    Object obj = getObject(rst, strCol, false);

    if (obj != null)
    {
      return obj;
    }
    else
    {
      return defaultIfNull;
    }
  }

  /**
   * Returns Object from the ResultSet.<br>
   * This is not compressed.
   *
   * @param rst ResultSet to read data from.
   * @param strCol Column name to read from.
   * @return Returns the object's value, or <code>null</code> when the value read from the database is null.
   * @throws SQLException if a database access error occurs
   * @throws ObjectSerializationException if there is a problem with deserialization
   */
  public static Object getObject(ResultSet rst, String strCol)
      throws SQLException, ObjectSerializationException
  {
    return (getObject(rst, strCol, false));
  }

  /**
   * Returns Object from the ResultSet.
   *
   * @param rst ResultSet to read data from.
   * @param strCol Column name to read from.
   * @param bCompressed Whether the object was stored compressed
   * @return Returns the object's value, or <code>null</code> when the value read from the database is null.
   * @throws SQLException if a database access error occurs
   * @throws ObjectSerializationException if there is a problem with deserialization
   */
  public static Object getObject(ResultSet rst, String strCol, boolean bCompressed)
      throws SQLException, ObjectSerializationException
  {
    Object theObject = null;
    ObjectInputStream objIstream = null;
    GZIPInputStream gzIstream = null;

    try
    {
      // get a byte stream
      InputStream istream = rst.getBinaryStream(strCol);
      // getBinaryStream returns null for SQL NULL, so a NULL column yields null, never an
      // exception. The overload with a default then substitutes defaultIfNull.
      if (istream == null)
      {
        // the column holds SQL NULL
        return null;
      }
      if (bCompressed)
      {
        gzIstream = new GZIPInputStream(istream);

        BufferedInputStream bufIstream = new BufferedInputStream(gzIstream);
        objIstream = new ObjectInputStream(bufIstream);
      }
      else
      {
        BufferedInputStream bufIstream = new BufferedInputStream(istream);
        objIstream = new ObjectInputStream(bufIstream);
      }

      // Reads exactly one object. Any bytes after the first object are ignored.
      theObject = objIstream.readObject();
    }
    catch (OptionalDataException e)
    {
      throw new ObjectSerializationException(
          "SERIALIZABLE ENGINE: Non-optional data seems to be optional ?!?!?.", e);
    }
    catch (ClassNotFoundException e)
    {
      throw new ObjectSerializationException(
          "SERIALIZABLE ENGINE: Class to be instantiated cannot be found.", e);
    }
    catch (StreamCorruptedException e)
    {
      throw new ObjectSerializationException(
                "SERIALIZABLE ENGINE: The object version or magic number are incorrect.", e);
    }
    catch (IOException e)
    {
      throw new ObjectSerializationException("SERIALIZABLE ENGINE: IO exception occurred.", e);
    }
    finally
    {
      // Both are closed in any case. objIstream is null when the stream could not be opened, and
      // gzIstream is null when the column was not compressed.
      IOUtil.silentClose(gzIstream);
      IOUtil.silentClose(objIstream);
    }

    return theObject;
  }

  /**
   * Set the object to the database.<br>
   * Note that the object must be Serializable to work.<br>
   * This is not compressed.
   *
   * @param psStmt PreparedStatement to set into.
   * @param pos column position to set into.
   * @param value Object to save into the database.
   * @throws SQLException if a database access error occurs
   * @throws ObjectSerializationException if there is a problem with serialization
   */
  public static void setObject(PreparedStatement psStmt, int pos, Object value)
      throws SQLException, ObjectSerializationException
  {
    setObject(psStmt, pos, value, false);
  }

  /**
   * Set the object to a blob inside the database through a PreparedStatement.
   * Note that the object must be Serializable to work.<br>
   *
   * @param psStmt PreparedStatement to save object into.
   * @param pos Column position to set into.
   * @param value Object to serialize into the blob field.
   * @param bCompress Whether the object should be stored compressed
   * @throws SQLException if a database access error occurs
   * @throws ObjectSerializationException if there is a problem with serialization
   */
  public static void setObject(PreparedStatement psStmt, int pos, Object value, boolean bCompress)
      throws SQLException
  {
    ByteArrayOutputStream byteOstream = null;
    ObjectOutputStream objOstream = null;
    GZIPOutputStream gzOstream = null;

    try
    {
      byteOstream = new ByteArrayOutputStream();

      // The compression flag must match the one given to getObject when reading. A GZIP stream
      // read without decompression, or the reverse, fails during deserialization.
      if (bCompress)
      {
        gzOstream = new GZIPOutputStream(byteOstream);
        objOstream = new ObjectOutputStream(gzOstream);
      }
      else
      {
        objOstream = new ObjectOutputStream(byteOstream);
      }

      objOstream.writeObject(value);
      // Flushes the object stream into the byte buffer before toByteArray reads it. Bytes still
      // held in the object stream's buffer would otherwise be missing.
      objOstream.flush();
      if (gzOstream != null)
      {
        gzOstream.finish();
      }

      byte[] bytBytes = byteOstream.toByteArray();
      ByteArrayInputStream bytIstream = new ByteArrayInputStream(bytBytes);
      BufferedInputStream bufIstream = new BufferedInputStream(bytIstream);

      // available() on a buffer over a ByteArrayInputStream reports the full array length. For
      // example, 120 serialized bytes bind a stream of length 120.
      psStmt.setBinaryStream(pos, bufIstream, bufIstream.available());
    }
    catch (IOException e)
    {
      throw new ObjectSerializationException("IOException occurrred ", e);
    }
    finally
    {
      IOUtil.silentClose(byteOstream);
      IOUtil.silentClose(gzOstream);
      IOUtil.silentClose(objOstream);
    }
  }

  /**
   * Returns a String read from the ResultSet. If the column value is null, the
   * &quot;defaultIfNull&quot; value is used instead.
   *
   * @param rst ResultSet to read data from.
   * @param strCol Column name to read from.
   * @param defaultIfNull What to return if the value of the column is <code>null</code>.
   * @return Returns the value from the database if it's not null. Returns defaultIfNull if
   * database value is <code>null</code>.
   * @throws SQLException if a database access error occurs
   */
  public static final String getString(ResultSet rst, String strCol, String defaultIfNull)
      throws SQLException
  {
    return (getString(rst, strCol, defaultIfNull, Boolean.TRUE.booleanValue()));
  }

  /**
   * Returns a String read from the ResultSet.
   *
   * @param rst ResultSet to read data from.
   * @param strCol Column name to read data from.
   * @return Returns the value from the database.
   * @throws SQLException if a database access error occurs
   * @throws ConstraintViolationException if a null value is found
   */
  public static final String getString(ResultSet rst, String strCol)
      throws SQLException, ConstraintViolationException
  {
    return (getString(rst, strCol, null, Boolean.FALSE.booleanValue()));
  }

  /**
   * Returns the String object found in the ResultSet.
   *
   * @param rst ResultSet to read data from.
   * @param strCol Column name to read data from.
   * @param defaultIfNull What to return if the value of the column is <code>null</code>.
   * @param defaultExists Whether the default is used instead of throwing an exception if a null value is found.
   * @return The value found in the column.
   * @throws SQLException if a database access error occurs
   * @throws ConstraintViolationException if a null value is found, when defaultExists is set to false
   */
  private static final String getString(ResultSet rst, String strCol, String defaultIfNull,
                                boolean defaultExists)
      throws SQLException
  {
    String str = rst.getString(strCol);
    if (!rst.wasNull())
    {
      return (str);
    }

    if (defaultExists)
    {
      return (defaultIfNull);
    }
    String msg = CONSTRAINT_VIOLATION_EXCEPTION_MSG_PREFIX + strCol
        + CONSTRAINT_VIOLATION_EXCEPTION_MSG_SUFFIX;
    throw new ConstraintViolationException(msg, msg);
  }

  /**
   * Sets String in a PreparedStatement.
   *
   * @param stmt PreparedStatement to set into.
   * @param pos Position to set data at.
   * @param value String to set.
   * @throws SQLException if a database access error occurs
   */
  public static final void setString(PreparedStatement stmt, int pos, String value)
      throws SQLException
  {
    if (value != null)
    {
      stmt.setString(pos, value);
    }
    else
    {
      // A null value is bound as VARCHAR NULL. setBoolean, setChar(char) and the other
      // string-backed setters inherit this.
      stmt.setNull(pos, Types.VARCHAR);
    }
  }

  /**
   * Sets NString in a PreparedStatement.
   *
   * @param ctx Current database context.
   * @param stmt PreparedStatement to set into.
   * @param pos Position to set data at.
   * @param value String to set at position.
   * @throws SQLException if a database access error occurs
   */
  public static final void setNString(BbDatabase ctx, PreparedStatement stmt, int pos, String value)
      throws SQLException
  {
    // Delegated because national-character binding differs by platform.
    ctx.getType().getStatements().setNString(stmt, pos, value);
  }

  /**
   * Sets NString in a PreparedStatement.
   *
   * @param stmt PreparedStatement to set into.
   * @param pos Position to set data at.
   * @param value String to set at position.
   * @throws SQLException if a database access error occurs
   * @deprecated use {@link #setNString(BbDatabase, PreparedStatement, int, String)} instead
   */
  @Deprecated
  public static final void setNString(PreparedStatement stmt, int pos, String value)
      throws SQLException
  {
    // Always uses the default database instance, whatever connection the statement belongs to.
    setNString(BbDatabase.getDefaultInstance(), stmt, pos, value);
  }

  /**
   * Gets the rowversion value from the {@link ResultSet} provided in the column
   * provided and returns it.
   *
   * @param rst the result set to read from.
   * @param strCol the name of the column to read from.
   * @return the {@link RowVersion} value found in the column.
   * @throws SQLException if there is a problem reading the row from the database.
   */
  public static final RowVersion getRowVersion(ResultSet rst, String strCol) throws SQLException
  {
    // SQL Server row versions are read as strings, and every other platform reads the column as a
    // number. The choice follows the default database instance, not the ResultSet's connection. A
    // NULL column on a non-SQL Server platform reads as 0 through getLong.
    return (BbDatabase.getDefaultInstance().isSqlServer() ? new RowVersion(rst.getString(strCol)) : new RowVersion(rst
        .getLong(strCol)));
  }

  /**
   * Returns a Timestamp value from a ResultSet. If the column value is null, the
   * &quot;defaultIfNull&quot; value is used instead.
   *
   * @param rst ResultSet to read data from.
   * @param strCol Column name to read from.
   * @param defaultIfNull What to return if the value of the column is <code>null</code>.
   * @return Returns the value from the database if it's not null. Returns defaultIfNull if
   * database value is <code>null</code>.
   * @throws SQLException if a database access error occurs
   */
  public static final Timestamp getTimestamp(ResultSet rst, String strCol,
                                             Timestamp defaultIfNull) throws SQLException
  {
    return (getTimestamp(rst, strCol, defaultIfNull, Boolean.TRUE.booleanValue()));
  }

  /**
   * Returns a Timestamp value from the column in a ResultSet.
   *
   * @param rst ResultSet to read from.
   * @param strCol Column name to read from.
   * @return Returns the value stored in the column.
   * @throws SQLException if a database access error occurs
   * @throws ConstraintViolationException if a null value is found
   */
  public static final Timestamp getTimestamp(ResultSet rst, String strCol)
      throws SQLException, ConstraintViolationException
  {
    return (getTimestamp(rst, strCol, null, Boolean.FALSE.booleanValue()));
  }

  /**
   * Returns the timestamp object found in the ResultSet.
   *
   * @param rst ResultSet to read data from.
   * @param strCol Column name to read data from.
   * @param defaultIfNull What to return if the value of the column is <code>null</code>.
   * @param defaultExists Whether the default is used instead of throwing an exception if a null value is found.
   * @return The timestamp value found in the column.
   * @throws SQLException if a database access error occurs
   * @throws ConstraintViolationException if a null value is found, when defaultExists is set to false
   */
  private static final Timestamp getTimestamp(ResultSet rst, String strCol, Timestamp defaultIfNull,
                                      boolean defaultExists)
      throws SQLException
  {
    Timestamp ts = rst.getTimestamp(strCol);
    if (!rst.wasNull())
    {
      return (ts);
    }

    if (defaultExists)
    {
      return (defaultIfNull);
    }
    String msg = CONSTRAINT_VIOLATION_EXCEPTION_MSG_PREFIX + strCol
        + CONSTRAINT_VIOLATION_EXCEPTION_MSG_SUFFIX;
    throw new ConstraintViolationException(msg, msg);
  }

  /**
   * Sets Timestamp in a PreparedStatement.
   *
   * @param stmt PreparedStatement to set into.
   * @param pos Position to set data at.
   * @param value Timestamp to set.
   * @throws SQLException if a database access error occurs
   */
  public static final void setTimestamp(PreparedStatement stmt, int pos, Timestamp value)
      throws SQLException
  {
    if (value != null)
    {
      stmt.setTimestamp(pos, value);
    }
    else
    {
      stmt.setNull(pos, Types.TIMESTAMP);
    }
  }

  /**
   * Transforms boolean into "1" and "0".
   *
   * @param bVal The boolean value to be transformed.
   * @return "1" if <code>true</code>, and "0" if <code>false</code>.
   */
  public static final String booleanToBinary(boolean bVal)
  {
    return (bVal ? "1" : "0");
  }

  /**
   * Transforms "1" into boolean <code>true</code>.
   *
   * @param val String to be transformed to boolean. "1" is transformed
   *      into <code>true</code>.
   * @return Returns <code>true</code> for "1", <code>false</code> for anything else
   *      (includes, but not excludes "0" value).
   */
  public static final boolean binaryToBoolean(String val)
  {
    // Only the exact string "1" is true. " 1", "01" and "true" are all false.
    return (val != null && val.equals("1"));
  }

  /**
   * Transform a java boolean into Y or N before inserting into DB.
   *
   * @param bVal The boolean value to transform.
   * @return "Y" for <code>true</code> and "N" for <code>false</code>.
   */
  public static final String booleanToYN(boolean bVal)
  {
    return bVal ? "Y" : "N";
  }

  /**
   * Transform a DB Y or N into a java boolean after reading a value.
   *
   * @param val The string value to transform.
   * @return <code>true</code> for all variations of value "Y" (uppercase, lowercase,
   *      etc). <code>false</code> for any other possible values.
   */
  public static boolean ynToBoolean(String val)
  {
    // A null value gives false.
    return (val != null && val.equalsIgnoreCase("Y"));
  }

  /**
   * Convert a Date object into a Calendar for Java manipulation.
   *
   * Note: would be better to return a Calendar representing a date by setting the time of the Calendar to be "start of day",
   * or to 00:00:00
   *
   * @param dt the date to convert
   * @return Calendar, or <code>null</code> if <code>dt</code> is null
   */
  public static final Calendar dateToCalendar(Date dt)
  {
    if (dt != null)
    {
      // Carries the full time of day of dt, not the start of the day.
      Calendar cal = Calendar.getInstance(); // get the default based on the VM and locale
      cal.setTime(dt);

      return (cal);
    }

    else
    {
      return (null);
    }
  }

  /**
   * Return the string representation of a {@link Calendar}.
   *
   * Note: would be better to return a String representing a date by using <code>SDF.format(cal.getTime(),"yyyy-MM-dd")</code>, and
   * have a separate method to generate a date/time string
   *
   * @param cal {@link Calendar}
   * @return the {@link String}.
   */
  public static final String calendarToString(Calendar cal)
  {
    if (cal != null)
    {
      // Locked because the formatter is shared by all threads.
      synchronized (SDF)
      {
        // Uses the JVM default time zone; the time zone stored in the Calendar is not applied.
        // Milliseconds are dropped, so 10:15:30.250 formats as "… 10:15:30".
        return SDF.format(cal.getTime());
      }
    }

    else
    {
      return (null);
    }
  }

  /**
   * Converts the supplied {@link String} to a {@link Calendar}. The string must be in yyyy-MM-dd HH:mm:ss.
   *
   * @param strCal {@link String}.
   * @return a {@link Calendar}, <code>null</code> if an error occurred.
   */
  public static final Calendar stringToCalendar(String strCal)
  {
    // Empty and null input both give null without attempting to parse.
    if (StringUtil.isEmpty(strCal))
    {
      return (null);
    }

    try
    {
      // The Calendar is created outside the lock, so only the parse holds it.
      Calendar cal = Calendar.getInstance();

      synchronized (SDF)
      {
        // The default lenient parsing accepts out-of-range fields by rolling them over, for
        // example month 13 becoming January of the next year. Trailing text after a valid date is
        // ignored.
        Date date = SDF.parse(strCal);
        cal.setTime(date);
      }

      return (cal);
    }

    catch (ParseException e)
    {
      // A parse failure returns null rather than throwing, so callers must check for null.
      return (null);
    }
  }

  /**
   * Take a list of column names, with or without a table alias and convert it into a SQL Column List
   * for a SELECT statement.
   *
   * The output would look like a typical column list:<br><br>
   *
   * SELECT appt.appt_id appt__appt_id, appt.appt_name appt__appt_name, ...<br><br>
   *
   * It places the table name on the left hand side separated by two underscores. This allows
   * for extraction of Column Data to a hash table indexed by a clean name no matter what the alias is.
   *
   * @param columns Array of column names that represent the fields
   * @param tableAlias The table alias as entered in the Query
   * @return A constructed SQL Column List.
   */
  public static final String generateSQLColumnList(String[] columns, String tableAlias)
  {
    // The leading space lets the list be appended directly after SELECT. The result is " a__x" for
    // the first column, not "a__x".
    StringBuilder sql = new StringBuilder(" ");

    for (int i = 0; i < columns.length; i++)
    {
      if (i != 0)
      {
        sql.append(", ");
      }

      // With a null or empty alias the bare column names are emitted, separated by commas, with no
      // alias prefix.
      if (tableAlias != null && tableAlias.length() > 0)
      {
        // append the table name. This crazy set of appends
        // builds up a string that looks like:
        // tab.col t__col
        sql.append(tableAlias).append(".").append(columns[i]).append(" ").append(tableAlias)
            .append("__");
      }

      // now append the column name regardless of the table alias.
      sql.append(columns[i]);
    }

    return (sql.toString());
  }

  /**
   * Tests if the given column is defined for the result set.
   *
   * @param rst Result Set to check
   * @param colName Column name to test within the result set
   * @return <code>true</code> if the column is contained in the result set, or
   *      <code>false</code> if the column was not defined.
   * @throws SQLException if a database access error occurs
   */
  public static boolean isColumnDefined(ResultSet rst, String colName) throws SQLException
  {
    ResultSetMetaData rsmd = rst.getMetaData();

    // compare the column names to the given name
    // return true if there's a match else, false.
    boolean bval = false;
    for (int i = 1; i <= rsmd.getColumnCount(); i++)
    {
      // Keeps looping after a match without stopping early. The comparison ignores case, and
      // getColumnName may return the underlying name rather than the label, depending on the
      // driver.
      bval = bval || rsmd.getColumnName(i).equalsIgnoreCase(colName);
    }

    return (bval);
  }

  /**
   * Calculates the number of days between the given date and the system date.
   *
   * @param date Date to calculate the number of days for.
   * @return The number of days between the given date and the system date. If the given date
   *      is <code>null</code>, numDaysOffset is set to <code>0</code>.
   */
  public static long getDaysOffset(Date date)
  {
    long numDaysOffset = 0;

    if (date != null)
    {
      // The reference point is the JVM clock at call time, not the database time.
      Date sysDate = new Date();

      long milReturnToCourse = date.getTime();
      long milSysDate = sysDate.getTime();

      long milDaysOffset = (milReturnToCourse - milSysDate);

      // 1000 for milliseconds, 60 for seconds per minute, 60 for minutes per hour,
      // 24 for hours per day
      numDaysOffset = milDaysOffset / (1000 * 60 * 60 * 24);
    }

    return (numDaysOffset);
  }

  /**
   * Binds parameters into a prepared statement for several data types.  In particular, 
   * it will match the natural methods for setting the following types:
   * <ul>
   * <li> Id
   * <li> Date
   * <li> Calendar
   * </ul>
   * 
   * @param stmt the prepared statement.
   * @param values the values in the proper order for the "?" characters.
   * @throws SQLException if a database access error occurs
   */
  public static void bindParameters(PreparedStatement stmt, List<Object> values)
      throws SQLException
  {
    // JDBC parameter indexes start at 1. The list order must match the order of the "?"
    // placeholders.
    int i = 1;
    for (Object o : values)
    {
      if (o instanceof Id)
      {
        Bb5Util.setId(stmt, i, (Id) o);
      }
      else if (o instanceof Date)
      {
        // A Date is bound as a full Timestamp. SQL date and time subclasses of Date also take this
        // branch and so keep their milliseconds.
        setTimestamp(stmt, i, new Timestamp(((Date) o).getTime()));
      }
      else if (o instanceof Calendar)
      {
        setCalendar(stmt, i, (Calendar) o);
      }
      else
      {
        // Everything else, including null, is left to the driver's setObject. For a null value
        // some drivers need the type, which this path does not supply.
        stmt.setObject(i, o);
      }
      ++i;
    }
  }

  /**
   * Returns <code>true</code> if the given exception is an
   * <code>SQLException</code> which contains databsae specific code indicating
   * an integrity constraint was violated (check constraint, foreign key
   * constraint, unique constraint, etc.)
   * <p/>
   * This method will follow the exception chain (via getCause()) until it
   * finds an SQLException. If a SQLException is not
   * found in the chain, the method returns <code>false</code>.
   * 
   * @param e
   *          A <code>Throwable</code> object.
   * @return <code>true</code> if the first SQL Exception in the chain is an integrity
   *         constraint violation, <code>false</code> if not.
   */
  public static boolean isIntegrityConstraintViolation(Throwable e)
  {
    // Recurses through getCause until the first SQLException or the end of the chain. Only the
    // first SQLException found is checked; deeper ones are not examined.
    if (e == null)
    {
      return (false);
    }
    else if (e instanceof SQLException)
    {
      SQLException se = (SQLException) e;

      // The platform-specific error codes are taken from the default database instance.
      DbType type = BbDatabase.getDefaultInstance().getType();
      return (type.getSQLExceptions().isIntegrityConstraintViolation(se));
    }
    else
    {
      // maybe the SQLException is buried
      // under multiple layers of exceptions,
      // merry go `round can be amusing.
      return (isIntegrityConstraintViolation(e.getCause()));
    }
  }

  /**
   * Creates a FormattedText object. This is a convenience for several methods
   * in the persistence engine. The FormattedText object values are pulled from
   * the ResultSet passed in.
   * <p>
   * This convenience method should be used where the FormattedText is 
   * mapped to one column on the database (text) and one column for the formatting 
   * type.
   * 
   * @param rst the result set to read from.
   * @param text the name of the column that the text is in.
   * @param textType the name of the column that the formatting type is in. This
   * must be a String column, it will be transformed into the type it represents.
   * @return a FormattedText object, or <code>null</code> if either column is null.
   * @throws SQLException if there is a problem reading the row.
   */
  public static FormattedText getFormattedText(ResultSet rst, String text, String textType)
      throws SQLException
  {
    FormattedText ft = null;
    String theText = rst.getString(text);
    String theType = rst.getString(textType);
    // Both columns are read before the check, and either one being NULL yields null text as a
    // whole.
    if (theText == null || theType == null)
    {
      ft = null;
    }
    else
    {
      ft = new FormattedText(theText, FormattedTextMapping.stringToType(theType));
    }

    return (ft);
  }

  /**
   * Get the database literal representation of the input String object.
   *
   * @param str the literal value
   * @param useNchar Indicates if to use nchar/nvarchar
   * @return a string in database literal format
   */
  public static final String getLiteral(String str, boolean useNchar)
  {
    String result = getLiteral(str);
    if (useNchar && str != null)
    {
      // The N prefix is added only to a quoted value, so a null input stays the keyword NULL,
      // never NNULL.
      result = "N" + result;
    }

    return result;
  }

  /**
   * Get the database literal representation of the input String object.
   *
   * @param str the literal value
   * @return a string in database literal format
   */
  public static final String getLiteral(String str)
  {
    if (str == null)
    {
      return "NULL";
    }
    // embedded single quotes are doubled so the value stays one literal
    return "'" + str.replace("'", "''") + "'";
  }

  /**
   * Sets the schema or search path Should be done before generating any SQL
   * from a statement cache or external query, or executing a raw query.
   *
   * @param con the connection to set the schema path for
   * @param dbType the database platform type of the connection
   * @param codeFirst Whether or not we are in codeFirst mode
   * @throws SQLException if there is an error in setting the schema
   */
  public static void setSchemaPath(Connection con, DbType dbType, boolean codeFirst)
      throws SQLException
  {
    // A null SQL string means the platform needs no schema path, and nothing is executed.
    String schemaPathSql = dbType.getDML().getSchemaPathSql(codeFirst);

    if (schemaPathSql != null)
    {
      if (con instanceof SafetyNetConnection)
      {
        SafetyNetConnection connection = (SafetyNetConnection) con;
        String lastSchemaPathSql = connection.getLastSchemaPathSql();

        // The SQL last run on this connection is remembered, so the statement executes only when
        // the schema path changes. Repeated calls with the same dbType and mode cost no round
        // trip.
        if (!schemaPathSql.equals(lastSchemaPathSql))
        {
          con.prepareStatement(schemaPathSql).executeUpdate();
          // Recorded only after executeUpdate succeeds. A failed attempt is retried on the next
          // call.
          connection.setLastSchemaPathSql(schemaPathSql);
        }
      }
      else
      {
        // Other connections keep no record, so the statement runs on every call.
        con.prepareStatement(schemaPathSql).executeUpdate();
      }
    }
  }

  /**
   * Convert {@link String} values into their appropriate types (similar to
   * {@link PreparedStatement#setObject(int, Object, int)} values).
   *
   * @param value the string value to be set
   * @param dataType the type from {@link Types} to set the value
   * @return <code>null</code> if <code>value</code> is <code>null</code> or empty;
   *         otherwise the same value of the supplied type
   * @throws IllegalArgumentException if <code>dataType</code> is not supported
   */
  public static Object toObject(String value, int dataType)
  {
    Object retval = null;

    if (value != null
        && value.length() > 0)
    {
      // Character types are returned as given, even when the value is only whitespace. Other types
      // skip values that StringUtil.notEmpty rejects and return null for them.
      if (CHAR_SQL_TYPES.contains(dataType))
      {
        retval = value;
      }
      else if (StringUtil.notEmpty(value))
      {
        switch (dataType)
        {
          case Types.BIGINT:
            // The numeric parsers throw NumberFormatException for malformed text or values out of
            // range. For example, "300" fails for TINYINT, whose range is -128 to 127.
            retval = Long.parseLong(value);
            break;
          case Types.BLOB:
          case Types.VARBINARY:
          case Types.LONGVARBINARY:
            try
            {
              // Non-character binary values are expected as Base64 text. Checked decode failures
              // are rethrown unchecked, because this method declares no checked exceptions.
              retval = Base64Codec.decodeString(value);
            }
            catch (Exception e)
            {
              throw (e instanceof RuntimeException)
                  ? (RuntimeException) e
                  : new RuntimeException(e);
            }
            break;
          case Types.BIT:
          case Types.BOOLEAN:
            // Only "Y" or "y" converts to true, unlike safeBoolean, which also accepts "yes" and
            // "true".
            retval = ynToBoolean(value);
            break;
          case Types.DECIMAL:
          case Types.NUMERIC:
            retval = new BigDecimal(value);
            break;
          case Types.DATE:
            // The value must be in BB_INTERNAL_DATETIME_FORMAT. For unparseable text,
            // stringToCalendar returns null. The same holds for TIME and TIMESTAMP below.
            retval = new Date(stringToCalendar(value).getTimeInMillis());
            break;
          case Types.DOUBLE:
          case Types.REAL:
            retval = Double.parseDouble(value);
            break;
          case Types.INTEGER:
            retval = Integer.parseInt(value);
            break;
          case Types.SMALLINT:
            retval = Short.parseShort(value);
            break;
          case Types.TINYINT:
            retval = Byte.parseByte(value);
            break;
          case Types.FLOAT:
            retval = Float.parseFloat(value);
            break;
          case Types.TIME:
            retval = new Time(stringToCalendar(value).getTimeInMillis());
            break;
          case Types.TIMESTAMP:
            retval = new Timestamp(stringToCalendar(value).getTimeInMillis());
            break;
          default:
            // Any type not listed, including character types other than those in CHAR_SQL_TYPES,
            // is rejected here.
            throw new IllegalArgumentException("unknown data-type '"
                + dataType + "' for string: " + value);
        }
      }
    }

    return retval;
  }

  /**
   * Generates a database object name that is safe between all support db platforms.  This method shall be used
   * by all framework code and platform tools that need to create new database objects.
   * @param label  A human label for this object
   * @param prefix  The prefix of the objects name; must start with a letter.
   * @return the prefix followed by a base32 digest of the label
   */
  public static String getSafeDatabaseLabel(String label, String prefix)
  {
    // This is an assert as well. With assertions disabled, an empty prefix reaches charAt and a
    // null prefix is concatenated as text.
    assert !StringUtil.isEmpty(prefix) && Character.isLetter(prefix.charAt(0))
        : "The prefix has not to be null and starts with Letter";
    try
    {
      // MD5 is a required algorithm on every Java platform, so the catch below is not expected to
      // run.
      MessageDigest md = MessageDigest.getInstance("MD5");
      md.reset();
      // Uses the platform default charset. The same label can give a different digest on JVMs with
      // different default encodings.
      md.update(label.getBytes());

      // Unique base32 encoded binary digest
      String result = prefix + new Base32().encodeAsString(md.digest()).substring(0, 26);

      // database labels are limited to a maximum length of 30
      assert result.length() <= 30 : "Exceed the maximum length of database label";
      return result;
    }
    catch (NoSuchAlgorithmException e)
    {
      // no such algorithm
      throw new RuntimeException(e);
    }
  }
}
