/*
 * Records the values passed to PreparedStatement setter calls, each with a java.sql.Types code, so
 * they can be read back in parameter order through getParameters and getSqlTypes instead of being
 * sent to a database. The setters for scalars, strings, byte arrays, dates, times, timestamps,
 * Clobs and nulls all go through setParameter. setParameter keeps two parallel lists, each sized
 * to the highest one-based index set so far. Max rows is kept as plain state, and
 * setEscapeProcessing does nothing. Every other operation, including execution, close, stream
 * setters, Calendar setters and setObject, throws an UnsupportedOperationException built by the
 * inherited helpers.
 */
package blackboard.persist.impl;

import com.google.common.base.Preconditions;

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
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A PreparedStatement implementation that "captures" the calls to methods such as
 * {@link PreparedStatement#setInt(int, int)} so that the parameters and their SQL types can later be
 * retrieved via {@link #getParameters()} and {@link #getSqlTypes()}.
 */
public abstract class AbstractCapturingStatement extends AbstractPartialJDBCImplementation
    implements PreparedStatement
{
  /**
   * The parameters to this PreparedStatement along with their SQL types. The index of each {@link List} represents
   * the position of the type and parameter in question (zero-indexed, not one-indexed as is passed in the API).
   */
  private final List<Object>  _parameters = new ArrayList<Object>();
  /**
   * Always the same length as _parameters, because setParameter grows both lists together and
   * clearParameters empties both. A null type marks a slot that was only padded and never set,
   * since every setter call records a type code.
   */
  private final List<Integer> _sqlTypes = new ArrayList<Integer>();

  /**
   * The maximum number of rows that the result set returned by this implementation can contain.
   */
  private int _maxRows;

  /**
   * Gets the parameters for this {@link Statement} as an array of {@link Object} values.
   */
  public final Object[] getParameters()
  {
    // The check runs first, so an unset gap fails with IllegalStateException instead of showing up
    // as a null in the array. toArray returns a new array on each call, so later setter calls do
    // not change an array already returned.
    checkParameters();
    return _parameters.toArray();
  }

  /**
   * Gets the parameters SQL types for this {@link Statement} as an array of {@link Integer} values.
   */
  public final Integer[] getSqlTypes()
  {
    checkParameters();
    // The sized array gives an Integer[] result. Once the check passes, no entry is null: setter
    // calls always record a type, and only padded slots lack one.
    return _sqlTypes.toArray(new Integer[_sqlTypes.size()]);
  }

  /**
   * Walks the positions from zero. It fails only where the value is null and no type was recorded,
   * which is the state setParameter leaves in padding slots. A deliberate setNull stores a type,
   * so it passes.
   */
  private void checkParameters()
  {
    for(int i = 0; i < _parameters.size(); ++i)
    {
      if(null == _parameters.get(i))
      {
        // The reported position is zero-based. If setInt(3, 7) is the only call, positions 0 and 1
        // are padding, and the check fails with position 0.
        Preconditions.checkState(null != _sqlTypes.get(i), "A null object was found at position %s", i);
      }
    }
  }

  /**
   * Method that subclasses must implement that adds to the set of parameters that will be used to
   * build the ultimate statement.
   *
   * @param parameterIndex the one-based index of the parameter to set
   * @param value the value to set the parameter to; may be null
   * @param sqlType the typecode of the parameter
   */
  protected final void setParameter(int parameterIndex, Object value, int sqlType)
  {
    // Pads both lists with nulls until their size reaches parameterIndex. Starting empty,
    // setInt(3, 7) adds slots 0, 1 and 2. A later setString(1, "a") skips this loop because the
    // size 3 is already at least 1.
    for(int i = _parameters.size(); i < parameterIndex; ++i)
    {
      _parameters.add(i, null);
      _sqlTypes.add(i, null);
    }

    // Converts the one-based JDBC index to a list index. An index of 0 or less gives a negative
    // index, and the set calls below throw IndexOutOfBoundsException.
    int index = parameterIndex - 1;
    // Setting the same index twice replaces both the value and the type without changing the list
    // sizes.
    _parameters.set(index, value);
    _sqlTypes.set(index, sqlType);
  }

  @Override
  public final void setNull(int parameterIndex, int sqlType) throws SQLException
  {
    // Passes a null type name, which the check in the three-argument overload accepts.
    setNull(parameterIndex, sqlType, null);
  }

  @Override
  public final void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException
  {
    // A type name that is neither null nor empty gives IllegalArgumentException. Otherwise the
    // value stays null but sqlType is recorded, so checkParameters accepts this slot.
    Preconditions.checkArgument(null == typeName || typeName.isEmpty(), "Type names are not supported");
    setParameter(parameterIndex, null, sqlType);
  }

  @Override
  public final void setBoolean(int parameterIndex, boolean x) throws SQLException
  {
    // The primitive is autoboxed, so getParameters returns a Boolean here; the same holds for the
    // other primitive setters below.
    setParameter(parameterIndex, x, Types.BOOLEAN);
  }

  @Override
  public final void setByte(int parameterIndex, byte x) throws SQLException
  {
    setParameter(parameterIndex, x, Types.TINYINT);
  }

  @Override
  public final void setShort(int parameterIndex, short x) throws SQLException
  {
    setParameter(parameterIndex, x, Types.SMALLINT);
  }

  @Override
  public final void setInt(int parameterIndex, int x) throws SQLException
  {
    setParameter(parameterIndex, x, Types.INTEGER);
  }

  @Override
  public final void setLong(int parameterIndex, long x) throws SQLException
  {
    setParameter(parameterIndex, x, Types.BIGINT);
  }

  @Override
  public final void setFloat(int parameterIndex, float x) throws SQLException
  {
    // The stored object is a Float tagged Types.FLOAT, while setDouble stores a Double tagged
    // Types.DOUBLE.
    setParameter(parameterIndex, x, Types.FLOAT);
  }

  @Override
  public final void setDouble(int parameterIndex, double x) throws SQLException
  {
    setParameter(parameterIndex, x, Types.DOUBLE);
  }

  @Override
  public final void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException
  {
    // A null BigDecimal is stored as a null value with the NUMERIC type and passes
    // checkParameters; the same holds for every reference-typed setter here.
    setParameter(parameterIndex, x, Types.NUMERIC);
  }

  @Override
  public final void setString(int parameterIndex, String x) throws SQLException
  {
    setParameter(parameterIndex, x, Types.VARCHAR);
  }

  @Override
  public final void setBytes(int parameterIndex, byte[] x) throws SQLException
  {
    // The array reference is stored as passed, so changes made to the array before getParameters
    // is called show up in the captured value.
    setParameter(parameterIndex, x, Types.VARBINARY);
  }

  @Override
  public final void setDate(int parameterIndex, Date x) throws SQLException
  {
    setParameter(parameterIndex, x, Types.DATE);
  }

  @Override
  public final void setTime(int parameterIndex, Time x) throws SQLException
  {
    setParameter(parameterIndex, x, Types.TIME);
  }

  @Override
  public final void setTimestamp(int parameterIndex, Timestamp x) throws SQLException
  {
    setParameter(parameterIndex, x, Types.TIMESTAMP);
  }

  @Override
  public final void setClob(int parameterIndex, Clob x) throws SQLException
  {
    // The Clob object itself is captured; only this one-argument Clob setter is supported, and the
    // Reader-based overloads throw.
    setParameter(parameterIndex, x, Types.CLOB);
  }

  @Override
  public final void clearParameters() throws SQLException
  {
    // Empties both lists together, so the next setter call pads again from position 1.
    _parameters.clear();
    _sqlTypes.clear();
  }

  @Override
  public final int getMaxRows() throws SQLException
  {
    // Returns the stored limit, which is 0 until setMaxRows is called.
    return _maxRows;
  }

  /**
   * Gets the maximum number of rows without declaring a SQLException.
   */
  public final int getMaxRowsUnchecked()
  {
    // Returns the same field as getMaxRows, for callers that cannot handle the checked
    // SQLException.
    return _maxRows;
  }

  @Override
  public final void setMaxRows(int max) throws SQLException
  {
    // Stored as given, with no range check, so a negative value is kept too.
    _maxRows = max;
  }

  @Override
  public final void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException
  {
    // These int-length stream overloads and the two- and three-argument setObject forms throw the
    // "references" message; the other unsupported calls use the generic message.
    throw unsupportedReference();
  }

  @Override
  public final void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException
  {
    throw unsupportedReference();
  }

  @Override
  public final void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException
  {
    throw unsupportedReference();
  }

  @Override
  public final void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException
  {
    throw unsupportedReference();
  }

  @Override
  public final void setObject(int parameterIndex, Object x) throws SQLException
  {
    throw unsupportedReference();
  }

  @Override
  public final ResultSet executeQuery(String sql) throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public final int executeUpdate(String sql) throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public final void close() throws SQLException
  {
    // Closing is unsupported too, so any close call, including one made automatically by
    // try-with-resources, throws.
    throw unsupportedOperation();
  }

  @Override
  public final int getMaxFieldSize() throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public final void setMaxFieldSize(int max) throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public final void setEscapeProcessing(boolean enable) throws SQLException
  {
    // There's nothing we can do about this.
  }

  @Override
  public final int getQueryTimeout() throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public final void setQueryTimeout(int seconds) throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public final void cancel() throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public final boolean isClosed() throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public final void setPoolable(boolean poolable) throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public final boolean isPoolable() throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public final void closeOnCompletion() throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public final boolean isCloseOnCompletion() throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public final ResultSet executeQuery() throws SQLException
  {
    // None of the execute methods run anything; the captured values are only available through
    // getParameters and getSqlTypes.
    throw unsupportedOperation();
  }

  @Override
  public final int executeUpdate() throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public final boolean execute() throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public final void addBatch() throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public final ResultSetMetaData getMetaData() throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public final ParameterMetaData getParameterMetaData() throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public final void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException
  {
    // Unlike the int-length ASCII, binary and Unicode stream setters, this one throws the generic
    // unsupported-operation message.
    throw unsupportedOperation();
  }

  @Override
  public final void setRef(int parameterIndex, Ref x) throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public final void setBlob(int parameterIndex, Blob x) throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public final void setArray(int parameterIndex, Array x) throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public final void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException
  {
    // The Calendar overloads are not captured, although the plain date, time and timestamp setters
    // are.
    throw unsupportedOperation();
  }

  @Override
  public final void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public final void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException
  {
    throw unsupportedOperation();
  }
  
  @Override
  public final void setURL(int parameterIndex, URL x) throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public final void setRowId(int parameterIndex, RowId x) throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public final void setNString(int parameterIndex, String value) throws SQLException
  {
    // National-character strings are not captured, unlike setString, which records Types.VARCHAR.
    throw unsupportedOperation();
  }

  @Override
  public final void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public final void setNClob(int parameterIndex, NClob value) throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public final void setClob(int parameterIndex, Reader reader, long length) throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public final void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public final void setNClob(int parameterIndex, Reader reader, long length) throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public final void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public final void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException
  {
    // The four-argument setObject throws the generic message, unlike the two- and three-argument
    // forms.
    throw unsupportedOperation();
  }

  @Override
  public final void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public final void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public final void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public final void setAsciiStream(int parameterIndex, InputStream x) throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public final void setBinaryStream(int parameterIndex, InputStream x) throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public final void setCharacterStream(int parameterIndex, Reader reader) throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public final void setNCharacterStream(int parameterIndex, Reader value) throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public final void setClob(int parameterIndex, Reader reader) throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public final void setBlob(int parameterIndex, InputStream inputStream) throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public final void setNClob(int parameterIndex, Reader reader) throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public final SQLWarning getWarnings() throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public final void clearWarnings() throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public final void setCursorName(String name) throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public final boolean execute(String sql) throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public final ResultSet getResultSet() throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public final int getUpdateCount() throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public final boolean getMoreResults() throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public final void setFetchDirection(int direction) throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public final int getFetchDirection() throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public final void setFetchSize(int rows) throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public final int getFetchSize() throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public final int getResultSetConcurrency() throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public final int getResultSetType() throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public final void addBatch(String sql) throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public final void clearBatch() throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public final int[] executeBatch() throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public final Connection getConnection() throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public final boolean getMoreResults(int current) throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public final ResultSet getGeneratedKeys() throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public final int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public final int executeUpdate(String sql, int[] columnIndexes) throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public final int executeUpdate(String sql, String[] columnNames) throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public final boolean execute(String sql, int autoGeneratedKeys) throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public final boolean execute(String sql, int[] columnIndexes) throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public final boolean execute(String sql, String[] columnNames) throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public final int getResultSetHoldability() throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public final <T> T unwrap(Class<T> iface) throws SQLException
  {
    // unwrap and isWrapperFor throw rather than answer, so wrapper checks on this object fail.
    throw unsupportedOperation();
  }

  @Override
  public final boolean isWrapperFor(Class<?> iface) throws SQLException
  {
    throw unsupportedOperation();
  }
}
