/*
 * Wraps a driver result set so that it names a chosen statement as its owner: SafetyNetStatement
 * builds one around each result set it gets from executeQuery and getResultSet, passing itself.
 * Apart from getStatement, unwrap and isWrapperFor, every method forwards to the driver's result
 * set with its arguments unchanged and returns the driver's value or exception as is. Cursor
 * position, column values, update buffers and closed state therefore all live in the driver
 * object. The wrapper adds only its two final references, set once in the constructor and never
 * changed.
 */
package blackboard.db.impl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The result set handed out by the safety-net statements: it passes every call to the driver's result set and reports
 * the safety-net statement (not the driver's) as its statement.
 */
@SuppressWarnings( { "deprecation", "unchecked" } )
public class FastResultSet implements ResultSet
{
  // Statement reported as the owner of these rows. It may be null, in which case getStatement
  // falls back to the driver's own statement. Nothing else reads it, so using or closing this
  // wrapper never touches it.
  private final Statement _statement;
  // The driver's result set that does all the real work. The constructor does not check it, so a
  // null here would only show as a NullPointerException on the first forwarded call, including
  // getStatement when _statement is null.
  private final ResultSet _rs;

  // Both references are stored as given, with no copy or check. SafetyNetStatement passes itself
  // and the result set from its super call, and its getResultSet returns null instead of building
  // a wrapper when the driver has no result set.
  public FastResultSet( Statement statement, ResultSet rs )
  {
    _statement = statement;
    _rs = rs;
  }

  // Reports the safety-net statement rather than the driver's. Code that reaches the statement
  // through its result set and runs more SQL on it then goes through SafetyNetStatement, whose
  // execute methods mark the connection as having work to commit; the driver's statement would
  // skip that marking.
  public Statement getStatement() throws SQLException
  {
    // Example: new FastResultSet(null, rs) reports rs.getStatement(), so a null statement behaves
    // as if there were no wrapping for this call.
    return _statement != null ? _statement : _rs.getStatement();
  }

  // Answers from this wrapper first: if the requested type is one this object is an instance of,
  // such as ResultSet or FastResultSet, the wrapper itself comes back. Only other types go to the
  // driver's unwrap, which gives access to driver-specific classes. Example:
  // unwrap(ResultSet.class) returns this wrapper, so getStatement on the result still reports the
  // safety-net statement.
  public <T> T unwrap( Class<T> iface ) throws SQLException
  {
    // The cast is unchecked, which is one reason for the suppression on the class, but the
    // isInstance test in the same expression guards it, so the returned object is always of the
    // requested type.
    return iface.isInstance( this ) ? (T) this : _rs.unwrap( iface );
  }

  // Mirrors unwrap: true for any type this wrapper is an instance of, otherwise whatever the
  // driver's isWrapperFor reports.
  public boolean isWrapperFor( Class<?> iface ) throws SQLException
  {
    return iface.isInstance( this ) || _rs.isWrapperFor( iface );
  }

  // From here to the end, each method is a one-line forward. No argument is checked, shifted or
  // converted here: column indexes and row positions keep JDBC's 1-based meaning, and range errors
  // come from the driver as SQLException. Cursor moves such as absolute, relative and previous
  // work only if the driver's result set is scrollable, which getType reports.
  public boolean absolute( int p0 ) throws SQLException { return _rs.absolute( p0 ); }
  public void afterLast() throws SQLException { _rs.afterLast(); }
  public void beforeFirst() throws SQLException { _rs.beforeFirst(); }
  public void cancelRowUpdates() throws SQLException { _rs.cancelRowUpdates(); }
  public void clearWarnings() throws SQLException { _rs.clearWarnings(); }
  // Closes only the driver's result set. The statement held in _statement stays open and
  // getStatement still returns it afterwards. Calls made after close reach the closed driver
  // object, which decides how they fail.
  public void close() throws SQLException { _rs.close(); }
  public void deleteRow() throws SQLException { _rs.deleteRow(); }
  public int findColumn( String p0 ) throws SQLException { return _rs.findColumn( p0 ); }
  public boolean first() throws SQLException { return _rs.first(); }
  public java.sql.Array getArray( String p0 ) throws SQLException { return _rs.getArray( p0 ); }
  public java.sql.Array getArray( int p0 ) throws SQLException { return _rs.getArray( p0 ); }
  public java.io.InputStream getAsciiStream( String p0 ) throws SQLException { return _rs.getAsciiStream( p0 ); }
  public java.io.InputStream getAsciiStream( int p0 ) throws SQLException { return _rs.getAsciiStream( p0 ); }
  // This and the matching int-index overload take a scale and are deprecated in JDBC, as is
  // getUnicodeStream below. They must be present because ResultSet declares them, and they account
  // for the deprecation suppression on the class.
  public java.math.BigDecimal getBigDecimal( String p0, int p1 ) throws SQLException { return _rs.getBigDecimal( p0, p1 ); }
  public java.math.BigDecimal getBigDecimal( String p0 ) throws SQLException { return _rs.getBigDecimal( p0 ); }
  public java.math.BigDecimal getBigDecimal( int p0, int p1 ) throws SQLException { return _rs.getBigDecimal( p0, p1 ); }
  public java.math.BigDecimal getBigDecimal( int p0 ) throws SQLException { return _rs.getBigDecimal( p0 ); }
  public java.io.InputStream getBinaryStream( String p0 ) throws SQLException { return _rs.getBinaryStream( p0 ); }
  public java.io.InputStream getBinaryStream( int p0 ) throws SQLException { return _rs.getBinaryStream( p0 ); }
  public java.sql.Blob getBlob( String p0 ) throws SQLException { return _rs.getBlob( p0 ); }
  public java.sql.Blob getBlob( int p0 ) throws SQLException { return _rs.getBlob( p0 ); }
  public boolean getBoolean( String p0 ) throws SQLException { return _rs.getBoolean( p0 ); }
  public boolean getBoolean( int p0 ) throws SQLException { return _rs.getBoolean( p0 ); }
  public byte getByte( String p0 ) throws SQLException { return _rs.getByte( p0 ); }
  public byte getByte( int p0 ) throws SQLException { return _rs.getByte( p0 ); }
  public byte[] getBytes( String p0 ) throws SQLException { return _rs.getBytes( p0 ); }
  public byte[] getBytes( int p0 ) throws SQLException { return _rs.getBytes( p0 ); }
  public java.io.Reader getCharacterStream( String p0 ) throws SQLException { return _rs.getCharacterStream( p0 ); }
  public java.io.Reader getCharacterStream( int p0 ) throws SQLException { return _rs.getCharacterStream( p0 ); }
  public java.sql.Clob getClob( String p0 ) throws SQLException { return _rs.getClob( p0 ); }
  public java.sql.Clob getClob( int p0 ) throws SQLException { return _rs.getClob( p0 ); }
  // Concurrency and holdability are the driver's settings. The update methods further down succeed
  // only when the driver's result set is updatable, as this value reports.
  public int getConcurrency() throws SQLException { return _rs.getConcurrency(); }
  public String getCursorName() throws SQLException { return _rs.getCursorName(); }
  public java.sql.Date getDate( String p0, java.util.Calendar p1 ) throws SQLException { return _rs.getDate( p0, p1 ); }
  public java.sql.Date getDate( String p0 ) throws SQLException { return _rs.getDate( p0 ); }
  public java.sql.Date getDate( int p0, java.util.Calendar p1 ) throws SQLException { return _rs.getDate( p0, p1 ); }
  public java.sql.Date getDate( int p0 ) throws SQLException { return _rs.getDate( p0 ); }
  public double getDouble( String p0 ) throws SQLException { return _rs.getDouble( p0 ); }
  public double getDouble( int p0 ) throws SQLException { return _rs.getDouble( p0 ); }
  public int getFetchDirection() throws SQLException { return _rs.getFetchDirection(); }
  public int getFetchSize() throws SQLException { return _rs.getFetchSize(); }
  public float getFloat( String p0 ) throws SQLException { return _rs.getFloat( p0 ); }
  public float getFloat( int p0 ) throws SQLException { return _rs.getFloat( p0 ); }
  public int getHoldability() throws SQLException { return _rs.getHoldability(); }
  public int getInt( String p0 ) throws SQLException { return _rs.getInt( p0 ); }
  public int getInt( int p0 ) throws SQLException { return _rs.getInt( p0 ); }
  public long getLong( String p0 ) throws SQLException { return _rs.getLong( p0 ); }
  public long getLong( int p0 ) throws SQLException { return _rs.getLong( p0 ); }
  // Metadata comes from the driver unchanged, so column names, labels and types match the
  // underlying query; findColumn above resolves names the same way.
  public java.sql.ResultSetMetaData getMetaData() throws SQLException { return _rs.getMetaData(); }
  public java.io.Reader getNCharacterStream( String p0 ) throws SQLException { return _rs.getNCharacterStream( p0 ); }
  public java.io.Reader getNCharacterStream( int p0 ) throws SQLException { return _rs.getNCharacterStream( p0 ); }
  public java.sql.NClob getNClob( String p0 ) throws SQLException { return _rs.getNClob( p0 ); }
  public java.sql.NClob getNClob( int p0 ) throws SQLException { return _rs.getNClob( p0 ); }
  public String getNString( String p0 ) throws SQLException { return _rs.getNString( p0 ); }
  public String getNString( int p0 ) throws SQLException { return _rs.getNString( p0 ); }
  // The typed getObject overloads hand the class straight to the driver, which does the
  // conversion; this wrapper adds no cast of its own here.
  public <T> T getObject( String p0, Class<T> p1 ) throws SQLException { return _rs.getObject( p0, p1 ); }
  public Object getObject( String p0, java.util.Map<String, Class<?>> p1 ) throws SQLException { return _rs.getObject( p0, p1 ); }
  public Object getObject( String p0 ) throws SQLException { return _rs.getObject( p0 ); }
  public <T> T getObject( int p0, Class<T> p1 ) throws SQLException { return _rs.getObject( p0, p1 ); }
  public Object getObject( int p0, java.util.Map<String, Class<?>> p1 ) throws SQLException { return _rs.getObject( p0, p1 ); }
  public Object getObject( int p0 ) throws SQLException { return _rs.getObject( p0 ); }
  public java.sql.Ref getRef( String p0 ) throws SQLException { return _rs.getRef( p0 ); }
  public java.sql.Ref getRef( int p0 ) throws SQLException { return _rs.getRef( p0 ); }
  // The row number, like all other cursor state, lives in the driver's result set, because this
  // wrapper keeps no position of its own.
  public int getRow() throws SQLException { return _rs.getRow(); }
  public java.sql.RowId getRowId( String p0 ) throws SQLException { return _rs.getRowId( p0 ); }
  public java.sql.RowId getRowId( int p0 ) throws SQLException { return _rs.getRowId( p0 ); }
  public java.sql.SQLXML getSQLXML( String p0 ) throws SQLException { return _rs.getSQLXML( p0 ); }
  public java.sql.SQLXML getSQLXML( int p0 ) throws SQLException { return _rs.getSQLXML( p0 ); }
  public short getShort( String p0 ) throws SQLException { return _rs.getShort( p0 ); }
  public short getShort( int p0 ) throws SQLException { return _rs.getShort( p0 ); }
  public String getString( String p0 ) throws SQLException { return _rs.getString( p0 ); }
  public String getString( int p0 ) throws SQLException { return _rs.getString( p0 ); }
  public java.sql.Time getTime( String p0, java.util.Calendar p1 ) throws SQLException { return _rs.getTime( p0, p1 ); }
  public java.sql.Time getTime( String p0 ) throws SQLException { return _rs.getTime( p0 ); }
  public java.sql.Time getTime( int p0, java.util.Calendar p1 ) throws SQLException { return _rs.getTime( p0, p1 ); }
  public java.sql.Time getTime( int p0 ) throws SQLException { return _rs.getTime( p0 ); }
  public java.sql.Timestamp getTimestamp( String p0, java.util.Calendar p1 ) throws SQLException { return _rs.getTimestamp( p0, p1 ); }
  public java.sql.Timestamp getTimestamp( String p0 ) throws SQLException { return _rs.getTimestamp( p0 ); }
  public java.sql.Timestamp getTimestamp( int p0, java.util.Calendar p1 ) throws SQLException { return _rs.getTimestamp( p0, p1 ); }
  public java.sql.Timestamp getTimestamp( int p0 ) throws SQLException { return _rs.getTimestamp( p0 ); }
  public int getType() throws SQLException { return _rs.getType(); }
  public java.net.URL getURL( String p0 ) throws SQLException { return _rs.getURL( p0 ); }
  public java.net.URL getURL( int p0 ) throws SQLException { return _rs.getURL( p0 ); }
  public java.io.InputStream getUnicodeStream( String p0 ) throws SQLException { return _rs.getUnicodeStream( p0 ); }
  public java.io.InputStream getUnicodeStream( int p0 ) throws SQLException { return _rs.getUnicodeStream( p0 ); }
  // Warnings, like clearWarnings above, act on the driver's result set only, not on _statement.
  public java.sql.SQLWarning getWarnings() throws SQLException { return _rs.getWarnings(); }
  public void insertRow() throws SQLException { _rs.insertRow(); }
  public boolean isAfterLast() throws SQLException { return _rs.isAfterLast(); }
  public boolean isBeforeFirst() throws SQLException { return _rs.isBeforeFirst(); }
  // Reflects the driver's closed state. It turns true after close above, and also whenever the
  // driver closes the result set by itself, such as when its statement is closed or re-executed
  // under JDBC rules.
  public boolean isClosed() throws SQLException { return _rs.isClosed(); }
  public boolean isFirst() throws SQLException { return _rs.isFirst(); }
  public boolean isLast() throws SQLException { return _rs.isLast(); }
  public boolean last() throws SQLException { return _rs.last(); }
  public void moveToCurrentRow() throws SQLException { _rs.moveToCurrentRow(); }
  public void moveToInsertRow() throws SQLException { _rs.moveToInsertRow(); }
  // Advancing is done entirely by the driver. The call returns false past the last row, and on an
  // empty result the first call already returns false. Column getters called before the first
  // successful next fail in the driver, not here.
  public boolean next() throws SQLException { return _rs.next(); }
  public boolean previous() throws SQLException { return _rs.previous(); }
  public void refreshRow() throws SQLException { _rs.refreshRow(); }
  public boolean relative( int p0 ) throws SQLException { return _rs.relative( p0 ); }
  public boolean rowDeleted() throws SQLException { return _rs.rowDeleted(); }
  public boolean rowInserted() throws SQLException { return _rs.rowInserted(); }
  public boolean rowUpdated() throws SQLException { return _rs.rowUpdated(); }
  // Fetch direction and size are hints stored on the driver's result set; values the driver
  // rejects come back as its SQLException.
  public void setFetchDirection( int p0 ) throws SQLException { _rs.setFetchDirection( p0 ); }
  public void setFetchSize( int p0 ) throws SQLException { _rs.setFetchSize( p0 ); }
  // The update methods from here on change only the driver's buffer for the current row or the
  // insert row. Nothing reaches the database until updateRow or insertRow, and cancelRowUpdates,
  // or moving the cursor first, discards the changes as JDBC defines.
  public void updateArray( String p0, java.sql.Array p1 ) throws SQLException { _rs.updateArray( p0, p1 ); }
  public void updateArray( int p0, java.sql.Array p1 ) throws SQLException { _rs.updateArray( p0, p1 ); }
  // The int and long length overloads go to the driver's matching overloads, so a length above the
  // int range must use the long form; the wrapper never narrows or widens it.
  public void updateAsciiStream( String p0, java.io.InputStream p1, int p2 ) throws SQLException { _rs.updateAsciiStream( p0, p1, p2 ); }
  public void updateAsciiStream( String p0, java.io.InputStream p1, long p2 ) throws SQLException { _rs.updateAsciiStream( p0, p1, p2 ); }
  public void updateAsciiStream( String p0, java.io.InputStream p1 ) throws SQLException { _rs.updateAsciiStream( p0, p1 ); }
  public void updateAsciiStream( int p0, java.io.InputStream p1, int p2 ) throws SQLException { _rs.updateAsciiStream( p0, p1, p2 ); }
  public void updateAsciiStream( int p0, java.io.InputStream p1, long p2 ) throws SQLException { _rs.updateAsciiStream( p0, p1, p2 ); }
  public void updateAsciiStream( int p0, java.io.InputStream p1 ) throws SQLException { _rs.updateAsciiStream( p0, p1 ); }
  public void updateBigDecimal( String p0, java.math.BigDecimal p1 ) throws SQLException { _rs.updateBigDecimal( p0, p1 ); }
  public void updateBigDecimal( int p0, java.math.BigDecimal p1 ) throws SQLException { _rs.updateBigDecimal( p0, p1 ); }
  public void updateBinaryStream( String p0, java.io.InputStream p1, int p2 ) throws SQLException { _rs.updateBinaryStream( p0, p1, p2 ); }
  public void updateBinaryStream( String p0, java.io.InputStream p1, long p2 ) throws SQLException { _rs.updateBinaryStream( p0, p1, p2 ); }
  public void updateBinaryStream( String p0, java.io.InputStream p1 ) throws SQLException { _rs.updateBinaryStream( p0, p1 ); }
  public void updateBinaryStream( int p0, java.io.InputStream p1, int p2 ) throws SQLException { _rs.updateBinaryStream( p0, p1, p2 ); }
  public void updateBinaryStream( int p0, java.io.InputStream p1, long p2 ) throws SQLException { _rs.updateBinaryStream( p0, p1, p2 ); }
  public void updateBinaryStream( int p0, java.io.InputStream p1 ) throws SQLException { _rs.updateBinaryStream( p0, p1 ); }
  public void updateBlob( String p0, java.io.InputStream p1, long p2 ) throws SQLException { _rs.updateBlob( p0, p1, p2 ); }
  public void updateBlob( String p0, java.io.InputStream p1 ) throws SQLException { _rs.updateBlob( p0, p1 ); }
  public void updateBlob( String p0, java.sql.Blob p1 ) throws SQLException { _rs.updateBlob( p0, p1 ); }
  public void updateBlob( int p0, java.io.InputStream p1, long p2 ) throws SQLException { _rs.updateBlob( p0, p1, p2 ); }
  public void updateBlob( int p0, java.io.InputStream p1 ) throws SQLException { _rs.updateBlob( p0, p1 ); }
  public void updateBlob( int p0, java.sql.Blob p1 ) throws SQLException { _rs.updateBlob( p0, p1 ); }
  public void updateBoolean( String p0, boolean p1 ) throws SQLException { _rs.updateBoolean( p0, p1 ); }
  public void updateBoolean( int p0, boolean p1 ) throws SQLException { _rs.updateBoolean( p0, p1 ); }
  public void updateByte( String p0, byte p1 ) throws SQLException { _rs.updateByte( p0, p1 ); }
  public void updateByte( int p0, byte p1 ) throws SQLException { _rs.updateByte( p0, p1 ); }
  public void updateBytes( String p0, byte[] p1 ) throws SQLException { _rs.updateBytes( p0, p1 ); }
  public void updateBytes( int p0, byte[] p1 ) throws SQLException { _rs.updateBytes( p0, p1 ); }
  public void updateCharacterStream( String p0, java.io.Reader p1, int p2 ) throws SQLException { _rs.updateCharacterStream( p0, p1, p2 ); }
  public void updateCharacterStream( String p0, java.io.Reader p1, long p2 ) throws SQLException { _rs.updateCharacterStream( p0, p1, p2 ); }
  public void updateCharacterStream( String p0, java.io.Reader p1 ) throws SQLException { _rs.updateCharacterStream( p0, p1 ); }
  public void updateCharacterStream( int p0, java.io.Reader p1, int p2 ) throws SQLException { _rs.updateCharacterStream( p0, p1, p2 ); }
  public void updateCharacterStream( int p0, java.io.Reader p1, long p2 ) throws SQLException { _rs.updateCharacterStream( p0, p1, p2 ); }
  public void updateCharacterStream( int p0, java.io.Reader p1 ) throws SQLException { _rs.updateCharacterStream( p0, p1 ); }
  public void updateClob( String p0, java.io.Reader p1, long p2 ) throws SQLException { _rs.updateClob( p0, p1, p2 ); }
  public void updateClob( String p0, java.io.Reader p1 ) throws SQLException { _rs.updateClob( p0, p1 ); }
  public void updateClob( String p0, java.sql.Clob p1 ) throws SQLException { _rs.updateClob( p0, p1 ); }
  public void updateClob( int p0, java.io.Reader p1, long p2 ) throws SQLException { _rs.updateClob( p0, p1, p2 ); }
  public void updateClob( int p0, java.io.Reader p1 ) throws SQLException { _rs.updateClob( p0, p1 ); }
  public void updateClob( int p0, java.sql.Clob p1 ) throws SQLException { _rs.updateClob( p0, p1 ); }
  public void updateDate( String p0, java.sql.Date p1 ) throws SQLException { _rs.updateDate( p0, p1 ); }
  public void updateDate( int p0, java.sql.Date p1 ) throws SQLException { _rs.updateDate( p0, p1 ); }
  public void updateDouble( String p0, double p1 ) throws SQLException { _rs.updateDouble( p0, p1 ); }
  public void updateDouble( int p0, double p1 ) throws SQLException { _rs.updateDouble( p0, p1 ); }
  public void updateFloat( String p0, float p1 ) throws SQLException { _rs.updateFloat( p0, p1 ); }
  public void updateFloat( int p0, float p1 ) throws SQLException { _rs.updateFloat( p0, p1 ); }
  public void updateInt( String p0, int p1 ) throws SQLException { _rs.updateInt( p0, p1 ); }
  public void updateInt( int p0, int p1 ) throws SQLException { _rs.updateInt( p0, p1 ); }
  public void updateLong( String p0, long p1 ) throws SQLException { _rs.updateLong( p0, p1 ); }
  public void updateLong( int p0, long p1 ) throws SQLException { _rs.updateLong( p0, p1 ); }
  public void updateNCharacterStream( String p0, java.io.Reader p1, long p2 ) throws SQLException { _rs.updateNCharacterStream( p0, p1, p2 ); }
  public void updateNCharacterStream( String p0, java.io.Reader p1 ) throws SQLException { _rs.updateNCharacterStream( p0, p1 ); }
  public void updateNCharacterStream( int p0, java.io.Reader p1, long p2 ) throws SQLException { _rs.updateNCharacterStream( p0, p1, p2 ); }
  public void updateNCharacterStream( int p0, java.io.Reader p1 ) throws SQLException { _rs.updateNCharacterStream( p0, p1 ); }
  public void updateNClob( String p0, java.io.Reader p1, long p2 ) throws SQLException { _rs.updateNClob( p0, p1, p2 ); }
  public void updateNClob( String p0, java.io.Reader p1 ) throws SQLException { _rs.updateNClob( p0, p1 ); }
  public void updateNClob( String p0, java.sql.NClob p1 ) throws SQLException { _rs.updateNClob( p0, p1 ); }
  public void updateNClob( int p0, java.io.Reader p1, long p2 ) throws SQLException { _rs.updateNClob( p0, p1, p2 ); }
  public void updateNClob( int p0, java.io.Reader p1 ) throws SQLException { _rs.updateNClob( p0, p1 ); }
  public void updateNClob( int p0, java.sql.NClob p1 ) throws SQLException { _rs.updateNClob( p0, p1 ); }
  public void updateNString( String p0, String p1 ) throws SQLException { _rs.updateNString( p0, p1 ); }
  public void updateNString( int p0, String p1 ) throws SQLException { _rs.updateNString( p0, p1 ); }
  public void updateNull( String p0 ) throws SQLException { _rs.updateNull( p0 ); }
  public void updateNull( int p0 ) throws SQLException { _rs.updateNull( p0 ); }
  public void updateObject( String p0, Object p1, int p2 ) throws SQLException { _rs.updateObject( p0, p1, p2 ); }
  public void updateObject( String p0, Object p1 ) throws SQLException { _rs.updateObject( p0, p1 ); }
  public void updateObject( int p0, Object p1, int p2 ) throws SQLException { _rs.updateObject( p0, p1, p2 ); }
  public void updateObject( int p0, Object p1 ) throws SQLException { _rs.updateObject( p0, p1 ); }
  public void updateRef( String p0, java.sql.Ref p1 ) throws SQLException { _rs.updateRef( p0, p1 ); }
  public void updateRef( int p0, java.sql.Ref p1 ) throws SQLException { _rs.updateRef( p0, p1 ); }
  // Writes the buffered column updates of the current row through the driver's result set.
  public void updateRow() throws SQLException { _rs.updateRow(); }
  public void updateRowId( String p0, java.sql.RowId p1 ) throws SQLException { _rs.updateRowId( p0, p1 ); }
  public void updateRowId( int p0, java.sql.RowId p1 ) throws SQLException { _rs.updateRowId( p0, p1 ); }
  public void updateSQLXML( String p0, java.sql.SQLXML p1 ) throws SQLException { _rs.updateSQLXML( p0, p1 ); }
  public void updateSQLXML( int p0, java.sql.SQLXML p1 ) throws SQLException { _rs.updateSQLXML( p0, p1 ); }
  public void updateShort( String p0, short p1 ) throws SQLException { _rs.updateShort( p0, p1 ); }
  public void updateShort( int p0, short p1 ) throws SQLException { _rs.updateShort( p0, p1 ); }
  public void updateString( String p0, String p1 ) throws SQLException { _rs.updateString( p0, p1 ); }
  public void updateString( int p0, String p1 ) throws SQLException { _rs.updateString( p0, p1 ); }
  public void updateTime( String p0, java.sql.Time p1 ) throws SQLException { _rs.updateTime( p0, p1 ); }
  public void updateTime( int p0, java.sql.Time p1 ) throws SQLException { _rs.updateTime( p0, p1 ); }
  public void updateTimestamp( String p0, java.sql.Timestamp p1 ) throws SQLException { _rs.updateTimestamp( p0, p1 ); }
  public void updateTimestamp( int p0, java.sql.Timestamp p1 ) throws SQLException { _rs.updateTimestamp( p0, p1 ); }
  // Tells whether the last column read on the driver's result set was SQL NULL. Because the
  // wrapper keeps no state, a getter called directly on the driver object after a getter made
  // through the wrapper changes the answer.
  public boolean wasNull() throws SQLException { return _rs.wasNull(); }
}
