package blackboard.persist.impl;

import com.google.common.base.Preconditions;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * A simple forward only read-only result set that maps a String label to an index of a parameter, typed by a list
 * of SQL types
 */
public final class ParameterMapResultSet extends AbstractPartialJDBCImplementation implements ResultSet
{
  private final Map<String, Integer> _columnLabels;
  private final Object[] _parameters;
  private final Integer[] _sqlTypes;
  private boolean _wasNull;
  private boolean _closed;

  /**
   * Creates a new ParameterMapResultSet with the given parameters and types
   * 
   * @param columnLabels map of labels to index
   * @param parameters to inject as results
   * @param sqlTypes for given output parameters
   */
  public ParameterMapResultSet(Map<String, Integer> columnLabels, Object[] parameters, Integer[] sqlTypes)
  {
    // These asserts run only when assertions are enabled (-ea). Without them a size mismatch is
    // not caught here and shows up later as an "Invalid column index" error or an out-of-bounds
    // read. They also dereference columnLabels before the null check below, so with assertions on,
    // a null map fails here with a NullPointerException.
    assert columnLabels.size() == parameters.length : "The column labels and parameter sizes differ";
    assert parameters.length == sqlTypes.length : "The parameter and SQL type sizes differ";
    _columnLabels = Preconditions.checkNotNull(columnLabels);
    // The arrays are copied shallowly. Later changes to the caller's arrays do not reach this
    // result set, but the element objects are shared. The label map is kept by reference, not
    // copied.
    _parameters = parameters.clone();
    _sqlTypes = sqlTypes.clone();
  }

  @Override
  public boolean next() throws SQLException
  {
    checkNotClosed();
    // This result set never has a row to advance to. The getters read the parameters directly and
    // need no prior call to next(). Only a closed state makes this method throw.
    return false;
  }

  /**
   * Implements column label mapping
   * 
   * @param columnLabel the label to use
   * @return the corresponding index
   * @throws SQLException if the label doesn't exist
   */
  private int getColumnIndex(String columnLabel) throws SQLException
  {
    checkNotClosed();
    // The label must match a map key exactly; no case folding is applied. The index found still
    // goes through the 1-based range check in getValue.
    Integer columnIndex = _columnLabels.get(columnLabel);
    if (null == columnIndex)
    {
      throw new SQLException("Invalid column label: " + columnLabel);
    }
    return columnIndex;
  }

  /**
   * Checks for non-null compatibility for given type, sets wasNull and returns the value or null if null.
   * 
   * @param columnIndex the index to lookup
   * @param type the expected type
   * @return the value cast to type or null if null column (no default value)
   * @see #getValue(int, Class, Object)
   * @throws SQLException if closed, the column index is invalid, or the parameter type is not an instance of the
   *           given type (via {@link Class#isAssignableFrom(Class)})
   */
  private <T> T getValue(int columnIndex, Class<T> type) throws SQLException
  {
    return getValue(columnIndex, type, null);
  }

  /**
   * Checks for non-null compatibility for given type, sets wasNull and returns the given value if null or the
   * value if not null.
   * 
   * @param columnIndex the index to lookup
   * @param type the expected type
   * @param valueIfNull if the parameter lookup resolves to null, return this value instead
   * @return the value cast to type or valueIfNull if null column.
   * @throws SQLException if closed, the column index is invalid, or the parameter type is not an instance of the
   *           given type (via {@link Class#isAssignableFrom(Class)})
   */
  private <T> T getValue(int columnIndex, Class<T> type, T valueIfNull) throws SQLException
  {
    checkNotClosed();
    checkColumnIndex(columnIndex);
    // Column indexes are 1-based as in JDBC, so index 1 reads _parameters[0].
    Object value = _parameters[columnIndex - 1];
    // _wasNull is set on every successful lookup, so wasNull() reports the most recent read. Calls
    // that throw before this point leave the previous value in place.
    _wasNull = null == value;
    // The null check comes before the type check, so a null value is never type-checked. For
    // example, getLong on a null INTEGER column returns 0 and sets wasNull to true, with no
    // incompatibility error.
    if (_wasNull) return valueIfNull;
    // Throws IllegalArgumentException rather than SQLException for an SQL type not listed in
    // mapTypeToClass. This only happens when the value is non-null.
    Class<?> valueClass = mapTypeToClass(_sqlTypes[columnIndex - 1]);
    // The class declared for the column must be the requested type or a supertype of it. An
    // INTEGER column read with getInt passes. The same column read with getLong throws, because
    // Integer is not assignable from Long. No numeric widening or conversion is done.
    if (!valueClass.isAssignableFrom(type))
    {
      String message = String.format("Incompatible result types. Expected %s, was %s (Column Index %d)",
          type.getCanonicalName(), valueClass.getCanonicalName(), columnIndex);
      throw new SQLException(message);
    }
    @SuppressWarnings("unchecked")
    T result = (T) value;
    return result;
  }

  private void checkColumnIndex(int columnIndex) throws SQLException
  {
    // Valid indexes run from 1 to _parameters.length inclusive. With 3 parameters, 0 and 4 are
    // rejected.
    if (columnIndex < 1 || columnIndex > _parameters.length)
    {
      throw new SQLException("Invalid column index:" + columnIndex);
    }
  }

  private void checkNotClosed() throws SQLException
  {
    if (_closed) throw new SQLException("This ResultSet is closed");
  }

  /**
   * Maps a java.sql.Types code to the boxed Java class that getValue compares against. BIT maps to
   * Boolean, the binary types to byte[], the character types to String, and NUMERIC/DECIMAL to
   * BigDecimal.
   */
  private Class<?> mapTypeToClass(int sqlType)
  {
    switch (sqlType)
    {
    case Types.BIT:
      return Boolean.class;

    case Types.TINYINT:
      return Byte.class;

    case Types.BIGINT:
      return Long.class;

    case Types.LONGVARBINARY:
    case Types.VARBINARY:
    case Types.BINARY:
      return byte[].class;

    case Types.CHAR:
    case Types.VARCHAR:
    case Types.LONGVARCHAR:
      return String.class;

    case Types.NUMERIC:
    case Types.DECIMAL:
      return BigDecimal.class;

    case Types.INTEGER:
      return Integer.class;

    case Types.SMALLINT:
      return Short.class;

    case Types.FLOAT:
      return Float.class;

    case Types.DOUBLE:
      return Double.class;

    case Types.DATE:
      return java.sql.Date.class;

    case Types.TIME:
      return java.sql.Time.class;

    case Types.TIMESTAMP:
      return java.sql.Timestamp.class;

    case Types.CLOB:
      return java.sql.Clob.class;

    // Any type not listed above, for example BOOLEAN, REAL or NCHAR, ends up here.
    default:
      throw new IllegalArgumentException("Unmapped type: " + sqlType);
    }
  }

  @Override
  public boolean wasNull() throws SQLException
  {
    // This does not check whether the result set is closed, and it returns false before any value
    // has been read.
    return _wasNull;
  }

  @Override
  public void close() throws SQLException
  {
    // Closing is idempotent. After close, every getter and next() throws SQLException. wasNull()
    // and close() itself still work.
    _closed = true;
  }

  @Override
  public String getString(int columnIndex) throws SQLException
  {
    return getValue(columnIndex, String.class);
  }

  @Override
  public Clob getClob(int columnIndex) throws SQLException
  {
    checkNotClosed();
    checkColumnIndex(columnIndex);
    // A CLOB column holds the Clob that was bound with setClob; other columns hold text.
    if (Types.CLOB == _sqlTypes[columnIndex - 1])
    {
      Clob clob = getValue(columnIndex, Clob.class);
      return null == clob ? StringClob.emptyClob() : clob;
    }
    String value = getValue(columnIndex, String.class);
    // Never returns null. A null or empty value both produce the empty Clob, and wasNull still
    // reflects whether the value was actually null.
    if (null == value || value.isEmpty()) return StringClob.emptyClob();
    return new StringClob(value);
  }

  @Override
  public boolean getBoolean(int columnIndex) throws SQLException
  {
    // A null column yields false, with wasNull set to true. The JDBC primitive getters all follow
    // this pattern, returning zero or false for null.
    return getValue(columnIndex, Boolean.class, false);
  }

  @Override
  public byte getByte(int columnIndex) throws SQLException
  {
    // A null column yields 0. The non-null default means the unboxing in the return can never
    // throw a NullPointerException.
    return getValue(columnIndex, Byte.class, (byte) 0);
  }

  @Override
  public short getShort(int columnIndex) throws SQLException
  {
    return getValue(columnIndex, Short.class, (short) 0);
  }

  @Override
  public int getInt(int columnIndex) throws SQLException
  {
    // A null column yields 0, so callers must check wasNull() to tell a null from a real zero.
    return getValue(columnIndex, Integer.class, 0);
  }

  @Override
  public long getLong(int columnIndex) throws SQLException
  {
    // A null column yields 0L.
    return getValue(columnIndex, Long.class, 0l);
  }

  @Override
  public float getFloat(int columnIndex) throws SQLException
  {
    // A null column yields 0.0f.
    return getValue(columnIndex, Float.class, 0f);
  }

  @Override
  public double getDouble(int columnIndex) throws SQLException
  {
    // A null column yields 0.0d.
    return getValue(columnIndex, Double.class, 0d);
  }

  @Override
  public BigDecimal getBigDecimal(int columnIndex) throws SQLException
  {
    // Delegates with scale 0. The scale argument is not applied to the returned value.
    return getBigDecimal(columnIndex, 0);
  }

  @Override
  public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException
  {
    // A null column yields null, not zero, because no default is passed.
    return getValue(columnIndex, BigDecimal.class);
  }

  @Override
  public byte[] getBytes(int columnIndex) throws SQLException
  {
    // The stored array is returned as is, not copied.
    return getValue(columnIndex, byte[].class);
  }

  @Override
  public Date getDate(int columnIndex) throws SQLException
  {
    // A null column yields null. The column's declared type must be DATE.
    return getValue(columnIndex, Date.class);
  }

  @Override
  public Time getTime(int columnIndex) throws SQLException
  {
    return getValue(columnIndex, Time.class);
  }

  @Override
  public Timestamp getTimestamp(int columnIndex) throws SQLException
  {
    return getValue(columnIndex, Timestamp.class);
  }

  @Override
  public String getString(@Nullable String columnLabel) throws SQLException
  {
    // Label lookup happens first, so an unknown label or a closed result set throws before any
    // index check.
    return getString(getColumnIndex(columnLabel));
  }

  @Override
  public boolean getBoolean(@Nullable String columnLabel) throws SQLException
  {
    return getBoolean(getColumnIndex(columnLabel));
  }

  @Override
  public byte getByte(@Nullable String columnLabel) throws SQLException
  {
    return getByte(getColumnIndex(columnLabel));
  }

  @Override
  public short getShort(@Nullable String columnLabel) throws SQLException
  {
    return getShort(getColumnIndex(columnLabel));
  }

  @Override
  public int getInt(@Nullable String columnLabel) throws SQLException
  {
    return getInt(getColumnIndex(columnLabel));
  }

  @Override
  public long getLong(@Nullable String columnLabel) throws SQLException
  {
    return getLong(getColumnIndex(columnLabel));
  }

  @Override
  public float getFloat(@Nullable String columnLabel) throws SQLException
  {
    return getFloat(getColumnIndex(columnLabel));
  }

  @Override
  public double getDouble(@Nullable String columnLabel) throws SQLException
  {
    return getDouble(getColumnIndex(columnLabel));
  }

  @Override
  public BigDecimal getBigDecimal(@Nullable String columnLabel) throws SQLException
  {
    // Same behaviour as the index form: the scale passed here is not applied.
    return getBigDecimal(columnLabel, 0);
  }

  @Override
  public BigDecimal getBigDecimal(@Nullable String columnLabel, int scale) throws SQLException
  {
    // The scale argument is dropped when forwarding to the index-based getter.
    return getBigDecimal(getColumnIndex(columnLabel));
  }

  @Override
  public byte[] getBytes(@Nullable String columnLabel) throws SQLException
  {
    return getBytes(getColumnIndex(columnLabel));
  }

  @Override
  public Date getDate(@Nullable String columnLabel) throws SQLException
  {
    return getDate(getColumnIndex(columnLabel));
  }

  @Override
  public Time getTime(@Nullable String columnLabel) throws SQLException
  {
    return getTime(getColumnIndex(columnLabel));
  }

  @Override
  public Timestamp getTimestamp(@Nullable String columnLabel) throws SQLException
  {
    return getTimestamp(getColumnIndex(columnLabel));
  }

  @Override
  public Clob getClob(@Nullable String columnLabel) throws SQLException
  {
    // Same null and empty handling as getClob(int): the result is never null.
    return getClob(getColumnIndex(columnLabel));

  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public InputStream getAsciiStream(String columnLabel) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public InputStream getUnicodeStream(String columnLabel) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public InputStream getBinaryStream(String columnLabel) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public SQLWarning getWarnings() throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public InputStream getAsciiStream(int columnIndex) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public InputStream getUnicodeStream(int columnIndex) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public InputStream getBinaryStream(int columnIndex) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void clearWarnings() throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public String getCursorName() throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public ResultSetMetaData getMetaData() throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public Object getObject(int columnIndex) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public Object getObject(String columnLabel) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public int findColumn(String columnLabel) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public Reader getCharacterStream(int columnIndex) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public Reader getCharacterStream(String columnLabel) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public boolean isBeforeFirst() throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public boolean isAfterLast() throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public boolean isFirst() throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public boolean isLast() throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void beforeFirst() throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void afterLast() throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public boolean first() throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public boolean last() throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public int getRow() throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public boolean absolute(int row) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public boolean relative(int rows) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public boolean previous() throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void setFetchDirection(int direction) throws SQLException
  {
    throw unsupportedOperation();

  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public int getFetchDirection() throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void setFetchSize(int rows) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public int getFetchSize() throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public int getType() throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public int getConcurrency() throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public boolean rowUpdated() throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public boolean rowInserted() throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public boolean rowDeleted() throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateNull(int columnIndex) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateBoolean(int columnIndex, boolean x) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateByte(int columnIndex, byte x) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateShort(int columnIndex, short x) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateInt(int columnIndex, int x) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateLong(int columnIndex, long x) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateFloat(int columnIndex, float x) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateDouble(int columnIndex, double x) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateString(int columnIndex, String x) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateBytes(int columnIndex, byte[] x) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateDate(int columnIndex, Date x) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateTime(int columnIndex, Time x) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateObject(int columnIndex, Object x) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateNull(String columnLabel) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateBoolean(String columnLabel, boolean x) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateByte(String columnLabel, byte x) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateShort(String columnLabel, short x) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateInt(String columnLabel, int x) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateLong(String columnLabel, long x) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateFloat(String columnLabel, float x) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateDouble(String columnLabel, double x) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateString(String columnLabel, String x) throws SQLException
  {
    throw unsupportedOperation();

  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateBytes(String columnLabel, byte[] x) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateDate(String columnLabel, Date x) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateTime(String columnLabel, Time x) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateCharacterStream(String columnLabel, Reader reader, int length) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateObject(String columnLabel, Object x) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void insertRow() throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateRow() throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void deleteRow() throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void refreshRow() throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void cancelRowUpdates() throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void moveToInsertRow() throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void moveToCurrentRow() throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public Statement getStatement() throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public Ref getRef(int columnIndex) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public Blob getBlob(int columnIndex) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public Array getArray(int columnIndex) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public Ref getRef(String columnLabel) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public Blob getBlob(String columnLabel) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public Array getArray(String columnLabel) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public Date getDate(int columnIndex, Calendar cal) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public Date getDate(String columnLabel, Calendar cal) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public Time getTime(int columnIndex, Calendar cal) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public Time getTime(String columnLabel, Calendar cal) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public URL getURL(int columnIndex) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public URL getURL(String columnLabel) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateRef(int columnIndex, Ref x) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateRef(String columnLabel, Ref x) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateBlob(int columnIndex, Blob x) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateBlob(String columnLabel, Blob x) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateClob(int columnIndex, Clob x) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateClob(String columnLabel, Clob x) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateArray(int columnIndex, Array x) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateArray(String columnLabel, Array x) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public RowId getRowId(int columnIndex) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public RowId getRowId(String columnLabel) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateRowId(int columnIndex, RowId x) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateRowId(String columnLabel, RowId x) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public int getHoldability() throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public boolean isClosed() throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateNString(int columnIndex, String nString) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateNString(String columnLabel, String nString) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateNClob(int columnIndex, NClob nClob) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateNClob(String columnLabel, NClob nClob) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public NClob getNClob(int columnIndex) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public NClob getNClob(String columnLabel) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public SQLXML getSQLXML(int columnIndex) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public SQLXML getSQLXML(String columnLabel) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public String getNString(int columnIndex) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public String getNString(String columnLabel) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public Reader getNCharacterStream(int columnIndex) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public Reader getNCharacterStream(String columnLabel) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateClob(int columnIndex, Reader reader, long length) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateClob(String columnLabel, Reader reader, long length) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateCharacterStream(int columnIndex, Reader x) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateClob(int columnIndex, Reader reader) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateClob(String columnLabel, Reader reader) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateNClob(int columnIndex, Reader reader) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public void updateNClob(String columnLabel, Reader reader) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public <T> T getObject(int columnIndex, Class<T> type) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public <T> T getObject(String columnLabel, Class<T> type) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Always throws {@link #unsupportedOperation()} (see type doc)
   * 
   * @throws SQLException
   *           always
   */
  @Override
  public boolean isWrapperFor(Class<?> iface) throws SQLException
  {
    throw unsupportedOperation();
  }

}
