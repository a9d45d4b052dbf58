/*
 * Lets code written against Oracle's prepared-statement interface bind parameters to the capturing
 * statement base class. Only the positional CLOB and BLOB paths do real work. setCLOB reads a
 * whole CLOB into a String and passes it to setStringForClob, which calls the inherited setString,
 * and setBytesForBlob forwards to the inherited setBytes. setFormOfUse returns without effect, and
 * every other Oracle-specific method throws the value built by the inherited
 * unsupportedOperation(). The class is final and declares no fields of its own.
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
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

import oracle.jdbc.OracleParameterMetaData;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.dcn.DatabaseChangeRegistration;
import oracle.sql.ARRAY;
import oracle.sql.BFILE;
import oracle.sql.BINARY_DOUBLE;
import oracle.sql.BINARY_FLOAT;
import oracle.sql.BLOB;
import oracle.sql.CHAR;
import oracle.sql.CLOB;
import oracle.sql.CustomDatum;
import oracle.sql.DATE;
import oracle.sql.Datum;
import oracle.sql.INTERVALDS;
import oracle.sql.INTERVALYM;
import oracle.sql.NUMBER;
import oracle.sql.OPAQUE;
import oracle.sql.ORAData;
import oracle.sql.RAW;
import oracle.sql.REF;
import oracle.sql.ROWID;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;
import oracle.sql.TIMESTAMP;
import oracle.sql.TIMESTAMPLTZ;
import oracle.sql.TIMESTAMPTZ;

/**
 * Capturing statement that also presents itself as an OraclePreparedStatement.
 * CLOB and BLOB setters are mapped onto the plain string and byte setters; the
 * other Oracle-specific operations are unsupported.
 */
public final class OracleCompatibleCapturingStatement extends AbstractCapturingStatement implements OraclePreparedStatement
   {
   /**
    * Reads the whole CLOB into memory as one String and binds it through setStringForClob, so what
    * ends up at this index is whatever that method does with a String. The empty-CLOB test runs
    * first because an unfilled locator has no content to read. Any other CLOB must report a length
    * below Integer.MAX_VALUE. SQLExceptions from getLength or getSubString propagate unchanged,
    * and in that case no binding call is made.
    */
   @Override
   public void setCLOB(int index, CLOB clob) throws SQLException
      {
      //Return a null string if it's an unfilled clob
      if (CLOB.getEmptyCLOB().equals(clob))
         {
         // An unfilled CLOB, detected by equality with the driver's empty-CLOB instance, is bound
         // as null rather than as an empty string "".
         setStringForClob(index, null);
         }
      else
         {
         // Guava's checkArgument throws IllegalArgumentException, not SQLException, so callers
         // that catch only SQLException will not see this failure. The bound is strict: a length
         // of 2147483646 passes, and 2147483647 or more fails. This keeps the int cast below from
         // seeing a value that would wrap, such as 2147483648 turning negative.
         Preconditions.checkArgument(
               clob.getLength() < (long)Integer.MAX_VALUE,
               "Clob length is too long for this implementation"
         );
         // JDBC CLOB positions are 1-based, so starting at 1 with the full length takes every
         // character. For a 10-character CLOB this reads positions 1 through 10 into a
         // 10-character String.
         String s = clob.getSubString(1, (int)clob.getLength());
         // Going through setStringForClob rather than setString keeps both CLOB paths on one
         // method, so a change to setStringForClob also changes what setCLOB binds.
         setStringForClob(index, s);
         }
      }

   /**
    * Forwards the same index and value to the inherited positional setString. CLOB text bound here
    * and a plain String bound with setString at that index therefore end up in the identical call.
    * A null value, including the one setCLOB passes for an empty CLOB, is handed on as it is.
    */
   @Override
   public void setStringForClob(int index, String value) throws SQLException
      {
      setString(index, value);
      }

   /**
    * Forwards to the inherited setBytes, so BLOB content must already be a byte array when it
    * arrives. There is no path from a BLOB object, since setBLOB throws. A null array is passed
    * through unchanged.
    */
   @Override
   public void setBytesForBlob(int index, byte[] bytes) throws SQLException
      {
      setBytes(index, bytes);
      }
      
   /**
    * Declares no exceptions and does no work, so later binds are unaffected by the requested form
    * of use. The parameter index is not checked either, so an out-of-range index raises nothing
    * here.
    */
   @Override
   public void setFormOfUse(int parameterIndex, short formOfUse)
      {
      //Not supported. Silently ignore.
      }
      
   // Unsupported operations
   public void defineParameterTypeBytes(int parameterIndex, int type, int maxSize) throws SQLException
      {
      // Like every method from here to the end of the class, this throws the value returned by the
      // inherited unsupportedOperation() instead of returning. Several of these methods, such as
      // getExecuteBatch, declare no checked exceptions, so that value has to be unchecked. A
      // caller's catch of SQLException therefore does not intercept it.
      throw unsupportedOperation();
      }

   public void defineParameterTypeChars(int parameterIndex, int type, int maxSize) throws SQLException
      {
      throw unsupportedOperation();
      }

   /**
    * None of the three parameter-type definition overloads records the type or maximum size, so
    * later binds get no per-parameter size hint.
    */
   public void defineParameterType(int parameterIndex, int type, int maxSize) throws SQLException
      {
      throw unsupportedOperation();
      }

   /**
    * Batch settings can be neither read nor written: getExecuteBatch, setExecuteBatch and
    * sendBatch all throw. Code that queries the batch value before executing must not call it on
    * this type.
    */
   public int getExecuteBatch()
      {
      throw unsupportedOperation();
      }
      
   public int sendBatch() throws SQLException
      {
      throw unsupportedOperation();
      }

   /**
    * Each positional setter for Oracle's own value types, from setARRAY through setINTERVALDS,
    * throws. In this class only setCLOB, setStringForClob and setBytesForBlob bind a value.
    */
   public void setARRAY(int parameterIndex, ARRAY value) throws SQLException
      {
      throw unsupportedOperation();
      }

   /**
    * The mixed-case setBfile and the upper-case setBFILE are separate methods and both throw, so
    * neither spelling works as a fallback for the other.
    */
   public void setBfile(int parameterIndex, BFILE value) throws SQLException
      {
      throw unsupportedOperation();
      }
      
   public void setBFILE(int parameterIndex, BFILE value) throws SQLException
      {
      throw unsupportedOperation();
      }
      
     /**
      * Unlike setCLOB, this does no conversion from a BLOB object to bytes. Callers holding binary
      * data bind it with setBytesForBlob instead.
      */
     @Override
    public void setBLOB(int i, BLOB blob) throws SQLException {
      throw unsupportedOperation();
    }

   public void setCHAR(int parameterIndex, CHAR value) throws SQLException
      {
      throw unsupportedOperation();
      }

   /**
    * Binding a ResultSet as a cursor parameter throws, so statements with cursor-typed parameters
    * cannot be bound through this type.
    */
   public void setCursor(int parameterIndex, ResultSet value) throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setCustomDatum(int parameterIndex, CustomDatum value) throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setORAData(int parameterIndex, ORAData value) throws SQLException
      {
      throw unsupportedOperation();
      }

   /**
    * The Oracle DATE and NUMBER wrappers are rejected too. Such values would have to go through
    * the standard JDBC setters, which this class inherits unchanged.
    */
   public void setDATE(int parameterIndex, DATE value) throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setExecuteBatch(int batchValue) throws SQLException
      {
      throw unsupportedOperation();
      }

   /**
    * setFixedCHAR takes a plain String yet still throws. It is not routed to setString the way
    * setStringForClob is.
    */
   public void setFixedCHAR(int parameterIndex, String value) throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setNUMBER(int parameterIndex, NUMBER value) throws SQLException
      {
      throw unsupportedOperation();
      }

   /**
    * Both the primitive and the wrapper overloads of setBinaryFloat and setBinaryDouble throw. A
    * float or double has to go through the standard setFloat or setDouble inherited from the
    * superclass.
    */
   public void setBinaryFloat(int parameterIndex, float value) throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setBinaryFloat(int parameterIndex, BINARY_FLOAT value) throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setBinaryDouble(int parameterIndex, double value) throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setBinaryDouble(int parameterIndex, BINARY_DOUBLE value) throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setOPAQUE(int parameterIndex, OPAQUE value) throws SQLException
      {
      throw unsupportedOperation();
      }

   /**
    * setOracleObject accepts any Datum but does not dispatch on its concrete type. It throws for
    * every value, including types that have their own setter here.
    */
   public void setOracleObject(int parameterIndex, Datum value) throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setStructDescriptor(int parameterIndex, StructDescriptor value)
         throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setRAW(int parameterIndex, RAW value) throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setREF(int parameterIndex, REF value) throws SQLException
      {
      throw unsupportedOperation();
      }

   /**
    * setRefType and setREF take the same REF type, and both throw.
    */
   public void setRefType(int parameterIndex, REF value) throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setROWID(int parameterIndex, ROWID value) throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setSTRUCT(int parameterIndex, STRUCT value) throws SQLException
      {
      throw unsupportedOperation();
      }

   /**
    * All three Oracle timestamp forms are rejected: plain, with time zone, and with local time
    * zone.
    */
   public void setTIMESTAMP(int parameterIndex, TIMESTAMP value) throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setTIMESTAMPTZ(int parameterIndex, TIMESTAMPTZ value) throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setTIMESTAMPLTZ(int parameterIndex, TIMESTAMPLTZ value) throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setINTERVALYM(int parameterIndex, INTERVALYM value) throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setINTERVALDS(int parameterIndex, INTERVALDS value) throws SQLException
      {
      throw unsupportedOperation();
      }

   /**
    * Every name-based setter, from setNullAtName through setSQLXMLAtName, throws. Binding works
    * only by position, so no parameter can be bound by its name through this type.
    */
   public void setNullAtName(String parameterName, int sqlType, String typeName)
         throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setNullAtName(String parameterName, int sqlType) throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setBooleanAtName(String parameterName, boolean value) throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setByteAtName(String parameterName, byte value) throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setShortAtName(String parameterName, short value) throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setIntAtName(String parameterName, int value) throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setLongAtName(String parameterName, long value) throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setFloatAtName(String parameterName, float value) throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setDoubleAtName(String parameterName, double value) throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setBinaryFloatAtName(String parameterName, float value) throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setBinaryFloatAtName(String parameterName, BINARY_FLOAT value)
         throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setBinaryDoubleAtName(String parameterName, double value)
         throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setBinaryDoubleAtName(String parameterName, BINARY_DOUBLE value)
         throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setBigDecimalAtName(String parameterName, BigDecimal value)
         throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setStringAtName(String parameterName, String value) throws SQLException
      {
      throw unsupportedOperation();
      }

   /**
    * setStringForClobAtName throws even though its positional twin forwards to setString. This
    * class keeps no name-to-index mapping that a named form could use.
    */
   public void setStringForClobAtName(String parameterName, String value)
         throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setFixedCHARAtName(String parameterName, String value) throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setCursorAtName(String parameterName, ResultSet value) throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setROWIDAtName(String parameterName, ROWID value) throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setArrayAtName(String parameterName, Array value) throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setARRAYAtName(String parameterName, ARRAY value) throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setOPAQUEAtName(String parameterName, OPAQUE value) throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setStructDescriptorAtName(String parameterName, StructDescriptor value)
         throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setSTRUCTAtName(String parameterName, STRUCT value) throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setRAWAtName(String parameterName, RAW value) throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setCHARAtName(String parameterName, CHAR value) throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setDATEAtName(String parameterName, DATE value) throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setNUMBERAtName(String parameterName, NUMBER value) throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setBLOBAtName(String parameterName, BLOB value) throws SQLException
      {
      throw unsupportedOperation();
      }

   /**
    * All three setBlobAtName overloads throw, including the stream forms with and without a
    * length, so the length argument is never read.
    */
   public void setBlobAtName(String parameterName, Blob value) throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setBlobAtName(String parameterName, InputStream stream, long length)
         throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setBlobAtName(String parameterName, InputStream stream) throws SQLException
      {
      throw unsupportedOperation();
      }

   /**
    * setCLOBAtName applies neither the empty-CLOB check nor the length limit of setCLOB. It throws
    * before looking at the value, so even an empty CLOB fails here.
    */
   public void setCLOBAtName(String parameterName, CLOB value) throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setClobAtName(String parameterName, Clob value) throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setClobAtName(String parameterName, Reader reader, long length)
         throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setClobAtName(String parameterName, Reader reader) throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setBFILEAtName(String parameterName, BFILE value) throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setBfileAtName(String parameterName, BFILE value) throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setBytesAtName(String parameterName, byte[] value) throws SQLException
      {
      throw unsupportedOperation();
      }

   /**
    * setBytesForBlobAtName throws, while its positional form setBytesForBlob forwards to setBytes.
    * Byte data can only be bound by index.
    */
   public void setBytesForBlobAtName(String parameterName, byte[] value)
         throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setDateAtName(String parameterName, Date value) throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setDateAtName(String parameterName, Date value, Calendar calendar)
         throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setTimeAtName(String parameterName, Time value) throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setTimeAtName(String parameterName, Time value, Calendar calendar)
         throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setTimestampAtName(String parameterName, Timestamp value)
         throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setTimestampAtName(String parameterName, Timestamp value, Calendar calendar)
         throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setINTERVALYMAtName(String parameterName, INTERVALYM value)
         throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setINTERVALDSAtName(String parameterName, INTERVALDS value)
         throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setTIMESTAMPAtName(String parameterName, TIMESTAMP value)
         throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setTIMESTAMPTZAtName(String parameterName, TIMESTAMPTZ value)
         throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setTIMESTAMPLTZAtName(String parameterName, TIMESTAMPLTZ value)
         throws SQLException
      {
      throw unsupportedOperation();
      }

   /**
    * The stream-based named setters throw for the int-length, long-length and length-free
    * overloads alike. The stream is never read or closed by this class, so the caller keeps
    * ownership of it.
    */
   public void setAsciiStreamAtName(String parameterName, InputStream stream, int length)
         throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setAsciiStreamAtName(String parameterName, InputStream stream, long length)
         throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setAsciiStreamAtName(String parameterName, InputStream stream)
         throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setBinaryStreamAtName(String parameterName, InputStream stream, int length)
         throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setBinaryStreamAtName(String parameterName, InputStream stream, long length)
         throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setBinaryStreamAtName(String parameterName, InputStream stream)
         throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setCharacterStreamAtName(String parameterName, Reader reader, long length)
         throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setCharacterStreamAtName(String parameterName, Reader reader)
         throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setUnicodeStreamAtName(String parameterName, InputStream stream, int length)
         throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setCustomDatumAtName(String parameterName, CustomDatum value)
         throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setORADataAtName(String parameterName, ORAData value) throws SQLException
      {
      throw unsupportedOperation();
      }

   /**
    * None of the setObjectAtName overloads converts the value to the target SQL type or applies
    * the scale. Each throws before using its arguments.
    */
   public void setObjectAtName(String parameterName, Object value, int targetSqlType, int scale)
         throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setObjectAtName(String parameterName, Object value, int targetSqlType)
         throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setRefTypeAtName(String parameterName, REF value) throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setRefAtName(String parameterName, Ref value) throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setREFAtName(String parameterName, REF value) throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setObjectAtName(String parameterName, Object value) throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setOracleObjectAtName(String parameterName, Datum value)
         throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setURLAtName(String parameterName, URL value) throws SQLException
      {
      throw unsupportedOperation();
      }

   /**
    * setCheckBindTypes declares no exceptions, so what it throws is unchecked. Bind type checking
    * can be neither switched on nor switched off.
    */
   public void setCheckBindTypes(boolean flag)
      {
      throw unsupportedOperation();
      }

   /**
    * PL/SQL index-table binding throws before reading any of its lengths or its element type, so
    * bad arguments are not reported on their own.
    */
   public void setPlsqlIndexTable(int parameterIndex, Object arrayData, int maxLength, int currentLength,
         int elementSqlType, int elementMaxLength) throws SQLException
      {
      throw unsupportedOperation();
      }

   /**
    * Declares no exceptions, so the statement-caching flag cannot be changed, and the failure is
    * unchecked.
    */
   public void setDisableStmtCaching(boolean cache)
      {
      throw unsupportedOperation();
      }

   /**
    * Oracle parameter metadata is unavailable, so callers cannot learn parameter types from this
    * statement through the Oracle-specific getter.
    */
   public OracleParameterMetaData OracleGetParameterMetaData()
         throws SQLException
      {
      throw unsupportedOperation();
      }

   /**
    * All three registerReturnParameter overloads throw, so no return parameter can ever be
    * registered. getReturnResultSet below throws regardless of any earlier attempt to register
    * one.
    */
   public void registerReturnParameter(int parameterIndex, int externalType) throws SQLException
      {
      throw unsupportedOperation();
      }

   public void registerReturnParameter(int parameterIndex, int externalType, int maxSize)
         throws SQLException
      {
      throw unsupportedOperation();
      }

   public void registerReturnParameter(int parameterIndex, int externalType, String typeName)
         throws SQLException
      {
      throw unsupportedOperation();
      }

   public ResultSet getReturnResultSet() throws SQLException
      {
      throw unsupportedOperation();
      }

   /**
    * The national-character named setters throw for streams, NClob values and NString alike.
    */
   public void setNCharacterStreamAtName(String parameterName, Reader reader, long length)
         throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setNCharacterStreamAtName(String parameterName, Reader reader)
         throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setNClobAtName(String parameterName, NClob value) throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setNClobAtName(String parameterName, Reader reader, long length)
         throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setNClobAtName(String parameterName, Reader reader) throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setNStringAtName(String parameterName, String value) throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setRowIdAtName(String parameterName, RowId value) throws SQLException
      {
      throw unsupportedOperation();
      }

   public void setSQLXMLAtName(String parameterName, SQLXML value) throws SQLException
      {
      throw unsupportedOperation();
      }

   /**
    * Every form of column definition for fetching is rejected, and clearDefines throws too, so
    * there is no define state to reset between executions.
    */
   public void clearDefines() throws SQLException
      {
      throw unsupportedOperation();
      }

   public void defineColumnType(int columnIndex, int type) throws SQLException
      {
      throw unsupportedOperation();
      }

   public void defineColumnType(int columnIndex, int type, int maxSize)
         throws SQLException
      {
      throw unsupportedOperation();
      }

   public void defineColumnType(int columnIndex, int type, int maxSize, short formOfUse)
         throws SQLException
      {
      throw unsupportedOperation();
      }

   public void defineColumnTypeBytes(int columnIndex, int type, int maxSize)
         throws SQLException
      {
      throw unsupportedOperation();
      }

   public void defineColumnTypeChars(int columnIndex, int type, int maxSize)
         throws SQLException
      {
      throw unsupportedOperation();
      }

   public void defineColumnType(int columnIndex, int type, String typeName)
         throws SQLException
      {
      throw unsupportedOperation();
      }

   /**
    * The prefetch getters getRowPrefetch and getLobPrefetchSize have no throws clause yet still
    * throw. Code that reads prefetch defaults must not call them on this type.
    */
   public int getRowPrefetch()
      {
      throw unsupportedOperation();
      }

   public void setRowPrefetch(int value) throws SQLException
      {
      throw unsupportedOperation();
      }

   public int getLobPrefetchSize()
      {
      throw unsupportedOperation();
      }

   public void setLobPrefetchSize(int value) throws SQLException
      {
      throw unsupportedOperation();
      }

   /**
    * Closing by key throws. Only the keyless close from the standard interface remains, whatever
    * the superclass does with it.
    */
   public void closeWithKey(String key) throws SQLException
      {
      throw unsupportedOperation();
      }

   /**
    * creationState declares no exceptions, so its failure is unchecked and reaches past any catch
    * of SQLException.
    */
   public int creationState()
      {
      throw unsupportedOperation();
      }

   /**
    * isNCHAR declares SQLException, but it throws the same unchecked value as the rest. A caller
    * probing the character form inside a catch of SQLException still sees the exception escape.
    */
   public boolean isNCHAR(int index) throws SQLException
      {
      throw unsupportedOperation();
      }
   
   /**
    * Database change notification is not available. Registering throws, and
    * getRegisteredTableNames and getRegisteredQueryId also throw rather than returning an empty
    * array or zero.
    */
   public void setDatabaseChangeRegistration(
         DatabaseChangeRegistration registration) throws SQLException
      {
      throw unsupportedOperation();
      }

   public String[] getRegisteredTableNames() throws SQLException
      {
      throw unsupportedOperation();
      }

   public long getRegisteredQueryId() throws SQLException
      {
      throw unsupportedOperation();
      }

   /**
    * No result-set cache can be attached. The fully qualified parameter type is used here because
    * OracleResultSetCache is not among the imports.
    */
   public void setResultSetCache(oracle.jdbc.OracleResultSetCache cache) throws SQLException
      {
      throw unsupportedOperation();
      }
}
