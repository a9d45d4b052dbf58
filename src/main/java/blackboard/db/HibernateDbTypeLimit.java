package blackboard.db;

import blackboard.persist.PersistenceException;
import blackboard.persist.impl.QueryParameter;
import blackboard.persist.impl.StatementPreparer;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;

import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.pagination.LimitHandler;
import org.hibernate.dialect.pagination.LimitHelper;
import org.hibernate.engine.spi.RowSelection;

/**
 * Implementation of {@link DbTypeLimit} that extracts the Hibernate specific code from the {@link DbType}
 * definition.
 *
 */
final class HibernateDbTypeLimit implements DbTypeLimit
  {
  private Dialect _dialect;

  /**
   * Not instantiable outside the package
   *
   * @param dialect The Hibernate dialect to compose with Blackboard's {@link DbType}
   */
  HibernateDbTypeLimit(Dialect dialect)
    {
    _dialect = Preconditions.checkNotNull(dialect);
    }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public MaxResultLimitedSql limitMaximumResults(String sql, int maxResult)
    {
    Preconditions.checkNotNull(sql);
    // get the row selection for unlimited start row, limiting max rows
    RowSelection selection = getHibernateRowSelection(0, maxResult);
    // Hibernate picks a limit handler for this SQL and row selection; when the first row is 0 the
    // selection has no first row, so only the max rows is limited.
    LimitHandler limitHandler = getHibernateLimitHandler(sql, selection);
    String processedSql = limitHandler.getProcessedSql();
    boolean bindFirst = false;
    try
      {
      // The Hibernate limit handler should always bind the same number of parameters
      // to the same statement (if it added any at all. Most just add the replacement
      // for the jdbc parameter once and do not add any statement parameters, but we're
      // putting this check in place in case they start binding parameters for replacement
      // values.
      // If first parameter == 1, we know to bind an int at the beginning
      // If 0, there is no extra parameter.
      // Can't do any other value
      bindFirst = limitHandler.bindLimitParametersAtStartOfQuery(new HibernateLimitPreparedStatement(), 0) == 1;
      }
    // This shouldn't happen because our statement is specifically designed to not throw
    // exceptions, so just in case, handle any weird Sqlcs
    catch(SQLException e)
      {
      // propagateIfPossible rethrows only unchecked exceptions and errors. A checked SQLException
      // falls through, and the SQL is returned with bindFirst still false.
      Throwables.propagateIfPossible(e);
      }
    // When bindFirst is true, the caller binds the max rows as an int at position 1 before its own
    // parameters.
    return new MaxResultLimitedSql(processedSql, bindFirst);
    }

  /**
   * {@inheritDoc}
   */
  @Override
  public PreparedStatement prepareLimitStatement(String sql, List<QueryParameter> parameters,
      Connection connection, int startPosition, int maxResult) throws PersistenceException,
      SQLException
    {
    return prepareLimitStatement(sql, parameters, null, connection, startPosition, maxResult);
    }

  /**
   * {@inheritDoc}
   */
  @Override
  public PreparedStatement prepareLimitStatement(StatementPreparer stmtPrep, Connection connection,
      int startPosition, int maxResult) throws PersistenceException, SQLException
    {
    return prepareLimitStatement(null, null, stmtPrep, connection, startPosition, maxResult);
    }

  /**
   * Exactly one of two inputs is used: sql and parameters together, or stmtPrep on its own. The
   * checks below reject a mix of the two.
   */
  private PreparedStatement prepareLimitStatement(String sql, List<QueryParameter> parameters,
      StatementPreparer stmtPrep, Connection connection, int startPosition, int maxResult)
        throws PersistenceException, SQLException
    {
    Preconditions.checkNotNull(connection);
    if (stmtPrep == null)
      {
      Preconditions.checkNotNull(sql);
      Preconditions.checkNotNull(parameters);
      }
    else
      {
      Preconditions.checkArgument(sql == null);
      Preconditions.checkArgument(parameters == null);
      }
    // The range is checked before any SQL is prepared, so a negative start or a non-positive max
    // fails fast with IllegalArgumentException.
    RowSelection selection = getHibernateRowSelection(startPosition, maxResult);
    if (stmtPrep != null)
      {
      sql = stmtPrep.getSql();
      }
    // get a limit handler that applies to this sql and row selection
    LimitHandler limitHandler = getHibernateLimitHandler(sql, selection);
    PreparedStatement statement;
    // Check to see if the limit handler THINKS it can actually apply to a result set.
    // Note that this is out of an abundance of caution because if you call the functions
    // on the LimitHandler being returned when UseLimit() returns false, they will fail horribly :)
    if (LimitHelper.useLimit(limitHandler, selection) == true)
      {
      // get the processed SQL from Hibernate
      String processedSql = limitHandler.getProcessedSql();
      
      // Hibernate uses this internally, so we acknowledge that and keep
      // them honest (just in case).
      processedSql = processedSql.replace("__hibernate_row_nr__", "__limit_row_nr__");
      
      // no caller provided -- we get to prepare the statement
      if (stmtPrep == null)
        {   
        // create the statement based on the processed SQL
        statement = connection.prepareStatement(processedSql);
        }
      // prepare the statement using the SQL provided by the caller
      // (must use provided SQL since limiting may have added it's own parameters)
      else
        {
        // The preparer must receive the processed SQL, not its own, because the limit clause may
        // have added placeholders.
        statement = stmtPrep.prepare(connection, processedSql);  
        }
      
      // pointer to first parameter position 
      int index = 1;
      // bind the limit parameters at the start of the query
      index += limitHandler.bindLimitParametersAtStartOfQuery(statement, index);
      
      // no caller provided -- we need to bind the query parameters
      if (stmtPrep == null)
        {   
        // bind the caller provided parameters
        index += bindParameters(statement, parameters, index);  
        }
      // bind the parameters using the caller provided statement preparer
      else
        {
        // The preparer's bind returns the next free index itself, so the result is assigned rather
        // than added.
        index = stmtPrep.bind(statement, index);
        }
      
      // bind limit parameters that appear at the end of the query
      limitHandler.bindLimitParametersAtEndOfQuery(statement, index);
      }
    // otherwise, get a minimal PreparedStatement that applies to the original SQL
    // and just fulfills our JDBC contract (setting the cursor type to just scroll-able)
    else
      {
      // create a simple statement for the SQL that comes withint he query
      if (stmtPrep == null)
        {
        // make sure our ResultSet falls within limitations
        if (LimitHelper.hasFirstRow(selection))
          statement = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        else
          statement = connection.prepareStatement(sql);
        // bind the caller provided parameters
        bindParameters(statement, parameters, 1);
        }
      // prepare the statement using the SQL provided by the caller
      else
        {
        // The preparer path asks for no scrollable cursor here, so limitResultSet will not
        // reposition its results.
        statement = stmtPrep.prepare(connection, sql);  
        // bind the parameters using the provided statement preparer;
        // ignore the return value from the bind method because we don't
        // need it anymore (we have no limit parameters)
        stmtPrep.bind(statement, 1);
        }
      }
    
    return statement;
    }

  /**
   * 
   * @param parameters List of query parameters to bind to the prepared statement
   * 
   * @return The number of positional parameters that were bound to the statement
   */
  private int bindParameters(PreparedStatement statement, List<QueryParameter> parameters,
      int startIndex) throws PersistenceException, SQLException
    {
    Preconditions.checkNotNull(statement);
    Preconditions.checkNotNull(parameters);
    // JDBC parameter positions start at 1.
    Preconditions.checkArgument(startIndex > 0);
    
    // This returns the number of parameters bound, one per list entry, so an empty list binds
    // nothing and returns 0.
    int bound = 0;
    for (QueryParameter parameter : parameters)
      {
      // the parameter is responsible for binding itself to the statement
      parameter.bind(statement, startIndex + bound);
      bound++;
      }
    return bound;
    }

  /**
   * {@inheritDoc}
   */
  @Override
  public ResultSet limitResultSet(ResultSet resultSet, int startPosition, int maxResult)
      throws SQLException
    {
    // if the cursor is scoll-able, move it to the start position
    if (ResultSet.TYPE_SCROLL_INSENSITIVE == resultSet.getType())
      {
      // absolute(startPosition) places the cursor on that row, so the caller's next() reads the
      // row after it. For example, a start position of 10 puts the cursor on row 10, and the first
      // next() reads row 11. A start of 0 puts the cursor before the first row.
      resultSet.absolute(startPosition);
      }
    return resultSet;
    }

  private RowSelection getHibernateRowSelection(int startPosition, int maxResult)
    {
    Preconditions.checkArgument(startPosition >= 0,
        "The start position must not be negative");
    Preconditions.checkArgument(maxResult > 0,
        "The maximum result must be greater than zero");
    // Translate the JDBC/Hibernate/Useful rules into what Hibernate understands
    RowSelection selection = new RowSelection();
    // A first row of 0 is stored as null, so Hibernate adds no offset.
    Integer firstRowValue = (startPosition == 0 ? null : startPosition); 
    selection.setFirstRow(firstRowValue); // null means unlimited start row
    // Integer.MAX_VALUE is stored as null, which means no row limit is applied.
    Integer maxResultValue = (Integer.MAX_VALUE == maxResult ? null : maxResult); 
    selection.setMaxRows(maxResultValue); // null means max result of Integer.MAX_VALUE
    return selection;
    }

  private LimitHandler getHibernateLimitHandler(String sql, RowSelection selection)
    {
    return _dialect.buildLimitHandler(sql, selection);
    }

  /**
   * Nested subclass is for the exclusive use of {@link HibernateDbTypeLimit}
   *
   * This class is an extremely restrictive subset of the {@link PreparedStatement}. It is used when
   * we know we will have a limit, but only need access to the ability to set another parameter into
   * the PreparedStatement.
   */
  private static final class HibernateLimitPreparedStatement implements PreparedStatement
    {
    /**
     * {@inheritDoc}
     */
    @Override
    public ResultSet executeQuery(String sql) throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * Helper method to create uniform Exception for all unsupported call types
     *
     * @return An UnsupportedOperationException with proper message content
     */
    private UnsupportedOperationException unsupportedOperation()
      {
      // This is returned rather than thrown, so each caller writes "throw unsupportedOperation()"
      // and the compiler sees that the method does not return normally.
      return new UnsupportedOperationException(
          "This operation is unsupported. Only setInt may be called for this statement");
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public int executeUpdate(String sql) throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMaxFieldSize() throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setMaxFieldSize(int max) throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMaxRows() throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setMaxRows(int max) throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setEscapeProcessing(boolean enable) throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getQueryTimeout() throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setQueryTimeout(int seconds) throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public void cancel() throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public SQLWarning getWarnings() throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clearWarnings() throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCursorName(String name) throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean execute(String sql) throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public ResultSet getResultSet() throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getUpdateCount() throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getMoreResults() throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setFetchDirection(int direction) throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getFetchDirection() throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setFetchSize(int rows) throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getFetchSize() throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getResultSetConcurrency() throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getResultSetType() throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addBatch(String sql) throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clearBatch() throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public int[] executeBatch() throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public Connection getConnection() throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getMoreResults(int current) throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public ResultSet getGeneratedKeys() throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public int executeUpdate(String sql, String[] columnNames) throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean execute(String sql, int[] columnIndexes) throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean execute(String sql, String[] columnNames) throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getResultSetHoldability() throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isClosed() throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPoolable(boolean poolable) throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isPoolable() throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public void closeOnCompletion() throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCloseOnCompletion() throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public ResultSet executeQuery() throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public int executeUpdate() throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setNull(int parameterIndex, int sqlType) throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setBoolean(int parameterIndex, boolean x) throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setByte(int parameterIndex, byte x) throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setShort(int parameterIndex, short x) throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setInt(int parameterIndex, int x) throws SQLException
      {
      // This is the important part of the class. It's just a bind point for Hibernate
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setLong(int parameterIndex, long x) throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setFloat(int parameterIndex, float x) throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDouble(int parameterIndex, double x) throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setString(int parameterIndex, String x) throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setBytes(int parameterIndex, byte[] x) throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDate(int parameterIndex, Date x) throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setTime(int parameterIndex, Time x) throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clearParameters() throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setObject(int parameterIndex, Object x) throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean execute() throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addBatch() throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCharacterStream(int parameterIndex, Reader reader, int length)
        throws SQLException
      {
      throw unsupportedOperation();

      }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setRef(int parameterIndex, Ref x) throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setBlob(int parameterIndex, Blob x) throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setClob(int parameterIndex, Clob x) throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setArray(int parameterIndex, Array x) throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public ResultSetMetaData getMetaData() throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setURL(int parameterIndex, URL x) throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public ParameterMetaData getParameterMetaData() throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setRowId(int parameterIndex, RowId x) throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setNString(int parameterIndex, String value) throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setNCharacterStream(int parameterIndex, Reader value, long length)
        throws SQLException
      {
      throw unsupportedOperation();

      }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setNClob(int parameterIndex, NClob value) throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setClob(int parameterIndex, Reader reader, long length) throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setBlob(int parameterIndex, InputStream inputStream, long length)
        throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength)
        throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCharacterStream(int parameterIndex, Reader reader, long length)
        throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setClob(int parameterIndex, Reader reader) throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException
      {
      throw unsupportedOperation();
      }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setNClob(int parameterIndex, Reader reader) throws SQLException
      {
      throw unsupportedOperation();
      }
    }
  }
