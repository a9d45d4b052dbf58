/*
 * Wraps one JDBC PreparedStatement or ResultSet with fluent setters, typed getters that map SQL
 * NULL to null and single-call helpers that execute, read and clean up. The constructors either
 * borrow a connection from the default database's connection manager or use one the caller
 * supplies, and only a borrowed connection is released by the helper. A typical flow is
 * constructor, set* calls, then one terminal call such as executeUpdate, execute, forEach or a
 * getFirst* method, each of which closes the statement afterwards. executeQuery,
 * executeUpdateNoClose and executeAndClearBatch leave resources open, so close must follow them.
 */
package blackboard.persist.impl;

import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.db.DbType;
import blackboard.db.DbUtil;
import blackboard.persist.DataType;
import blackboard.persist.DatabaseContainer;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.PkId;
import blackboard.persist.RowVersion;

import com.google.common.base.Preconditions;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * This class provides a number of helper methods to help with writing simple JDBC access. Provides
 * a helper to easily create a PreparedStatement and get/set data into columns. Handles providing a
 * connection and cleanup of statements / result sets.
 */
public class JdbcQueryHelper implements AutoCloseable
{
  /**
   * Generated key column requested when the database does not auto-increment primary keys
   */
  private static final String[] GEN_KEY_PK1 = { "pk1" };
  
  /**
   * Passed as the key-column list when the database auto-increments primary keys, so no named
   * column is requested.
   */
  private static final String[] GEN_KEY_NONE = new String[0];

  private PreparedStatement _ps;
  private ResultSet _rs;
  private BbDatabase _database;
  private ConnectionManager _conMgr;
  /**
   * Set only when init borrows a connection; _conMgr is set at the same moment, so a
   * caller-supplied connection is never released here.
   */
  private Connection _con;
  /**
   * Read inside init, so constructors must assign it before calling init; those that chain through
   * this(...) leave it false.
   */
  private boolean _getGeneratedId;

  /**
   * Selected generated primary keys
   */
  private long _generatedPk1;

  /**
   * Get a simple instance for the given query
   *
   * @param query
   *      query to get JdbcQueryHelper for
   */
  public JdbcQueryHelper(String query)
  {
    // A null connection makes init borrow one from the default database's connection manager.
    this((Connection)null, query, false);
  }

  public JdbcQueryHelper(Connection con, String query)
  {
    this(con, query, false);
  }

  public JdbcQueryHelper(Connection con, String query, boolean callable)
  {
    init(con, query, callable);
  }

  /**
   * Allow the ability to disable getting the generated ID
   *
   * @param getGeneratedId
   *        Whether to get the generated ID on an insert
   */
  public JdbcQueryHelper(String query, boolean getGeneratedId)
  {
    _getGeneratedId = getGeneratedId;
    init(null, query, false);
  }

  public static JdbcQueryHelper get(String query)
  {
    return new JdbcQueryHelper(query);
  }

  /**
   * Check if the platform is oracle. Unless the exact line to execute is oracle specific then
   * users need not use this.
   *
   * @return true if the platform is oracle, false otherwise
   */
  @Deprecated
  public static boolean isOracle()
  {
    return BbDatabase.getDefaultInstance().isOracle();
  }

  /**
   * Prepares a callable statement when requested, otherwise a plain statement, or one that returns
   * generated keys when _getGeneratedId is set.
   */
  private void init(Connection con, String query, boolean callable)
  {
    _database = DatabaseContainer.getDefaultInstance().getBbDatabase();

    try {
      if (con == null) {
        _conMgr = _database.getConnectionManager();
        con = _con = _conMgr.getConnection();
      }

      if (callable) {
        _ps = con.prepareCall(query);
      } else {
        if (_getGeneratedId) {
          DbType dbType = _database.getType();
          // Databases with auto-increment keys get the empty list, others ask for the pk1 column.
          String[] columnNames = (dbType.getProperties().usesAutoIncrementPrimaryKeys()) ? GEN_KEY_NONE : GEN_KEY_PK1;
          _ps = con.prepareStatement(query, columnNames);
        } else {
          _ps = con.prepareStatement(query);
        }
      }
    } catch (ConnectionNotAvailableException e) {
      throw new PersistenceRuntimeException(e);
    } catch (SQLException e) {
      // On failure a borrowed connection goes back to the manager before the exception is
      // rethrown, so no connection leaks from a half-built helper.
      if (_con != null) {
        _conMgr.releaseConnection(_con);
      }

      throw new PersistenceRuntimeException(e);

    } catch (RuntimeException e) {
      if (_con != null) {
        _conMgr.releaseConnection(_con);
      }

      throw e;
    }

  }

  /**
   * Allow one to take advantage of differences in syntax on platforms
   */
  @Deprecated
  public JdbcQueryHelper(Connection con, String sqlServer, String oracle)
  {
    this(con, sqlServer, oracle, false);
  }

  @Deprecated
  public JdbcQueryHelper(String sqlServer, String oracle)
  {
    this(sqlServer, oracle, false);
  }

  @Deprecated
  public JdbcQueryHelper(String sqlServer, String oracle, boolean getGeneratedId)
  {
    this(null, sqlServer, oracle, getGeneratedId);
  }

  /**
   * Allow one to take advantage of differences in syntax on platforms
   */
  @Deprecated
  public JdbcQueryHelper(Connection con, String sqlServer, String oracle, boolean getGeneratedId)
  {
    BbDatabase database = BbDatabase.getDefaultInstance();
    // Throws IllegalStateException on any database that is neither Oracle nor SQL Server.
    Preconditions.checkState(database.isOracle() || database.isSqlServer(),
        "Attempted to run a SQL Server/Oracle specific query on an incompatible platform");
    _getGeneratedId = getGeneratedId;
    String query;
    if (database.isOracle()) {
      query = oracle;
    } else {
      query = sqlServer;
    }
    init(con, query, false);
  }

  /**
   * Get a JdbcQueryHelper for the given result set
   */
  public JdbcQueryHelper(ResultSet rs)
  {
    // Only reads are possible here: no statement is prepared and no connection is borrowed.
    _rs = rs;
  }

  /**
   * Get the prepared statement being helped. <b>Never call PreparedStatement.executeUpdate()
   * directly or the generated ID cache will be stale. Use executeUpdate() instead.</b>
   *
   * @return the prepared statement being helped
   */
  public PreparedStatement getStatement()
  {
    return _ps;
  }

  public JdbcQueryHelper setLong(int index, long value)
  {
    try {
      _ps.setLong(index, value);
    } catch (Exception e) {
      // closeAndThrowRuntime always throws, so the return below is reached only after a successful
      // bind.
      closeAndThrowRuntime(e);
    }
    return this;
  }

  public JdbcQueryHelper setInt(int index, int value)
  {
    try {
      _ps.setInt(index, value);
    } catch (Exception e) {
      closeAndThrowRuntime(e);
    }
    return this;
  }

  /**
   * Shared failure path for setters: closes the statement, releases a borrowed connection and
   * wraps the cause, leaving the helper unusable.
   */
  private void closeAndThrowRuntime(Exception e)
  {
    DbUtil.close(_ps);
    if (null != _conMgr)
      _conMgr.releaseConnection(_con);
    throw new PersistenceRuntimeException(e);
  }

  /**
   * Binds by position from index 1; for example setParameters("a", 5, true) binds "a" to 1, 5 to 2
   * through setInt and "Y" to 3. Parameters before a null or unsupported value are already bound
   * when the exception is thrown.
   */
  public JdbcQueryHelper setParameters(Object...params) throws IllegalArgumentException {
  	for (int index = 0; index < params.length; index++) {
  		final Object param = params[index];
  		if (null == param) {
  			throw new IllegalArgumentException("Null not accepted, use setNull instead");
  		} else if (param instanceof Character) {
  			setString(index + 1, param.toString());
  		} else if (param instanceof String) {
  			setString(index + 1, (String) param);
  		} else if (param instanceof Boolean) {
  			setYesNo(index + 1, ((Boolean)param).booleanValue());
  		} else if (param instanceof Calendar) {
  			setCalendar(index + 1, (Calendar)param);
  		} else if (param instanceof Double) {
  			setDouble(index + 1, ((Double)param).doubleValue());
  		} else if (param instanceof Float) {
  			// Float is widened and bound through setDouble.
  			setDouble(index + 1, ((Float) param).floatValue());
  		} else if (param instanceof Id) {
  			setId(index + 1, (Id)param);
  		} else if (param instanceof Integer) {
  			setInt(index + 1, ((Integer)param).intValue());
  		} else if (param instanceof Long) {
  			setLong(index + 1, ((Long)param).longValue());
  		} else {
  			throw new IllegalArgumentException(param.getClass().getCanonicalName() + " not a supported type");
  		}
  	}
  	return this;
  }
  	
	public JdbcQueryHelper setString(int index, String value)
  {
    try {
      _ps.setString(index, value);
    } catch (Exception e) {
      closeAndThrowRuntime(e);
    }
    return this;
  }

  public JdbcQueryHelper setYesNo(int index, boolean yesNo)
  {
    // Booleans are stored as the strings Y and N; getYesNo reads them back.
    setString(index, yesNo ? "Y" : "N");
    return this;
  }

  public JdbcQueryHelper setClob(int index, String value)
  {
    try {
      DbUtil.setClob(_database, _ps, index, value);
    } catch (Exception e) {
      closeAndThrowRuntime(e);
    }
    return this;
  }

  public JdbcQueryHelper setNString(int index, String value)
  {
    try {
      DbUtil.setNString(_database, _ps, index, value);
    } catch (Exception e) {
      closeAndThrowRuntime(e);
    }
    return this;
  }

  public JdbcQueryHelper setNClob(int index, String value)
  {
    try {
      DbUtil.setNClob(_database, _ps, index, value);
    } catch (Exception e) {
      closeAndThrowRuntime(e);
    }
    return this;
  }

  public JdbcQueryHelper setBlob(int index, byte[] value)
  {
    try {
      DbUtil.setBlob(_database, _ps, index, value);
    } catch (Exception e) {
      closeAndThrowRuntime(e);
    }
    return this;
  }

  public JdbcQueryHelper setNull(int index, int sqlType)
  {
    try {
      _ps.setNull(index, sqlType);
    } catch (Exception e) {
      closeAndThrowRuntime(e);
    }
    return this;
  }

  public JdbcQueryHelper setDouble(int index, double value)
  {
    try {
      _ps.setDouble(index, value);
    } catch (Exception e) {
      closeAndThrowRuntime(e);
    }
    return this;
  }

  public JdbcQueryHelper setCalendar(int index, Calendar value)
  {
    try {
      // Converts through epoch milliseconds; a null calendar fails inside the try and takes the
      // closeAndThrowRuntime path.
      _ps.setTimestamp(index, new java.sql.Timestamp(value.getTime().getTime()));
    } catch (Exception e) {
      closeAndThrowRuntime(e);
    }
    return this;
  }

  public JdbcQueryHelper setId(int i, Id id)
  {
    try {
      // A null, unset or non-PkId id binds SQL NULL of type BIGINT instead of a key.
      if (id != null && id.isSet() && id instanceof PkId) {
        _ps.setLong(i, ((PkId)id).getKey());
      } else {
        _ps.setNull(i, java.sql.Types.BIGINT);
      }
    } catch (Exception e) {
      closeAndThrowRuntime(e);
    }
    return this;
  }

  public void addBatch()
  {
    try {
      _ps.addBatch();
    } catch (Exception e) {
      closeAndThrowRuntime(e);
    }
  }

  public void clearBatch()
  {
    try {
      _ps.clearBatch();
    } catch (Exception e) {
      closeAndThrowRuntime(e);
    }
  }

  /**
   * Single-use: the statement is closed and a borrowed connection released in the finally, so read
   * the key afterwards through getGeneratedKey.
   */
  public int executeUpdate()
  {
    try {
      int numRows = -1;
      try {
        numRows = _ps.executeUpdate();
        if (_getGeneratedId) {
          ResultSet keysRS = _ps.getGeneratedKeys();
          if (keysRS.next()) {
            _generatedPk1 = keysRS.getInt(1);
          }
        }
      } catch (SQLException e) {
        if (_conMgr != null) {
          // Only a borrowed connection is handed to recovery, since a caller-supplied one has no
          // manager here.
          _conMgr.checkExceptionAndRecover(_con, e);
        }

        throw new PersistenceRuntimeException(e);
      }
      return numRows;
    } finally {
      silentClose();
    }
  }

  /**
   * Closes after running, so all addBatch calls must come first.
   */
  public int[] executeBatch()
  {
    try {
      return _ps.executeBatch();
    } catch (SQLException e) {
      if (_conMgr != null) {
        _conMgr.checkExceptionAndRecover(_con, e);
      }

      throw new RuntimeException(e);
    } finally {
      silentClose();
    }
  }

  /**
   * Leaves the statement open and emptied for further batches; close must be called when finished.
   */
  public int[] executeAndClearBatch()
  {
    try {
      int[] result = _ps.executeBatch();
      _ps.clearBatch();
      return result;
    } catch (SQLException e) {
      if (_conMgr != null) {
        _conMgr.checkExceptionAndRecover(_con, e);
      }

      throw new RuntimeException(e);
    }
  }

  /**
   * Wraps the cached value from executeUpdate; without a generated-id execution it returns an id
   * built from 0.
   */
  public Id getGeneratedKey(DataType dataType)
  {
    try {
      return Id.generateId(dataType, _generatedPk1);
    } catch (PersistenceException e) {
      throw new PersistenceRuntimeException(e);
    }
  }

  private void silentClose()
  {
    DbUtil.close(_ps);
    // Clearing the field marks the statement as closed for any later call on this helper.
    _ps = null;
    if (null != _conMgr)
      _conMgr.releaseConnection(_con);
  }

  /**
   * Skips generated-key reading, connection recovery and cleanup, so the statement can run again;
   * close must follow.
   */
  public int executeUpdateNoClose()
  {
    try {
      int numRows = _ps.executeUpdate();
      return numRows;
    } catch (SQLException e) {
      throw new PersistenceRuntimeException(e);
    }
  }

  public boolean execute()
  {
    try {
      return _ps.execute();
    } catch (SQLException e) {
      throw new PersistenceRuntimeException(e);
    } finally {
      silentClose();
    }
  }

  /**
   * Keeps the result set in _rs for the getters; the statement and connection stay open until
   * close.
   */
  public ResultSet executeQuery()
  {
    try {
      _rs = _ps.executeQuery();
      return _rs;
    } catch (SQLException e) {
      throw new PersistenceRuntimeException(e);
    }
  }

  /**
   * Runs the query if needed, calls perRow once per row and closes even if a callback throws.
   */
  public void forEach(PerRow perRow)
  {
    try {
      if (null == _rs) {
        executeQuery();
      }
      while (next()) {
        perRow.row(this);
      }
    } finally {
      close();
    }
  }

  /**
   * Close this query
   */
  @Override
  public void close()
  {
    // Safe path after executeQuery or a reading constructor: closes result set and statement, then
    // releases a borrowed connection.
    DbUtil.close(_rs);
    DbUtil.close(_ps);
    if (null != _conMgr)
      _conMgr.releaseConnection(_con);
  }

  public Calendar getCalendar(int i)
  {
    try {
      Timestamp ts = _rs.getTimestamp(i);
      // wasNull is only meaningful after the read, which is why each getter reads first and checks
      // second.
      if (_rs.wasNull())
        return null;
      Calendar cal = Calendar.getInstance();
      cal.setTime(ts);
      return cal;
    } catch (SQLException e) {
      throw new PersistenceRuntimeException(e);
    }
  }

  /**
   * Gets the int at the given column, or null if null in the database
   */
  public Integer getInt(int i)
  {
    try {
      int result = _rs.getInt(i);
      if (_rs.wasNull())
        return null;
      return result;
    } catch (SQLException e) {
      throw new PersistenceRuntimeException(e);
    }
  }

  public Long getLong(int i)
  {
    try {
      long result = _rs.getLong(i);
      if (_rs.wasNull())
        return null;
      return result;
    } catch (SQLException e) {
      throw new PersistenceRuntimeException(e);
    }
  }

  /**
   * Returns notFoundValue only when there is no row; a NULL in the first column returns null
   * instead.
   */
  public Integer getFirstInt(Integer notFoundValue)
  {
    try {
      if (null == _rs) {
        executeQuery();
      }
      if (!next()) {
        return notFoundValue;
      }
      return getInt(1);
    } finally {
      close();
    }
  }

  public Long getFirstLong(Long notFoundValue)
  {
    try {
      if (null == _rs) {
        executeQuery();
      }
      if (!next()) {
        return notFoundValue;
      }
      return getLong(1);
    } finally {
      close();
    }
  }

  public Double getDouble(int i)
  {
    try {
      double result = _rs.getDouble(i);
      if (_rs.wasNull())
        return null;
      return result;
    } catch (SQLException e) {
      throw new PersistenceRuntimeException(e);
    }
  }

  public Double getFirstDouble(Double notFoundValue)
  {
    try {
      if (null == _rs) {
        executeQuery();
      }
      if (!next()) {
        return notFoundValue;
      }
      return getDouble(1);
    } finally {
      close();
    }
  }

  public float getFloat(int i)
  {
    try {
      float result = _rs.getFloat(i);
      // SQL NULL is reported as NaN because the return type is primitive.
      return !_rs.wasNull() ? result : Float.NaN;
    } catch (SQLException e) {
      throw new PersistenceRuntimeException(e);
    }
  }

  public String getString(int i)
  {
    try {
      String result = _rs.getString(i);
      return !_rs.wasNull() ? result : null;
    } catch (SQLException e) {
      throw new PersistenceRuntimeException(e);
    }
  }

  public String getFirstString(String notFoundValue)
  {
    try {
      if (null == _rs) {
        executeQuery();
      }
      if (!next()) {
        return notFoundValue;
      }
      return getString(1);
    } finally {
      close();
    }
  }

  public byte[] getBytes(int i)
  {
    try {
      byte[] result = _rs.getBytes(i);
      return !_rs.wasNull() ? result : null;
    } catch (SQLException e) {
      throw new PersistenceRuntimeException(e);
    }
  }

  /**
   * Returns null both for no row and for a NULL first column.
   */
  public byte[] getFirstBytes()
  {
    try {
      if (null == _rs) {
        executeQuery();
      }
      if (!next()) {
        return null;
      }
      return getBytes(1);
    } finally {
      close();
    }
  }

  public Boolean getYesNo(int i)
  {
    try {
      String result = _rs.getString(i);
      if (_rs.wasNull())
        return null;
      // Matches Y case-insensitively; any other non-null value, such as N or x, gives false.
      return result.equalsIgnoreCase("Y");
    } catch (SQLException e) {
      throw new PersistenceRuntimeException(e);
    }
  }

  public boolean getYesNo(int i, boolean defValueIfNull)
  {
    Boolean b = getYesNo(i);
    if (b == null) {
      return defValueIfNull;
    }

    return b.booleanValue();
  }

  public Boolean getFirstYesNo(Boolean notFoundValue)
  {
    try {
      if (null == _rs) {
        executeQuery();
      }
      if (!next()) {
        return notFoundValue;
      }
      Boolean res = getYesNo(1);
      // Unlike getFirstInt, a NULL first column also falls back to notFoundValue.
      return res != null ? res : notFoundValue;
    } finally {
      close();
    }
  }

  public Id getId(int i, DataType dataType)
  {
    // A NULL column yields null rather than an id.
    Long idLong = getLong(i);
    if (idLong == null) {
      return null;
    }

    try {
      return Id.generateId(dataType, getLong(i));
    } catch (PersistenceException e) {
      throw new PersistenceRuntimeException(e);
    }
  }

  public Id getFirstId(DataType dataType)
  {
    try {
      if (null == _rs) {
        executeQuery();
      }
      if (!next()) {
        return null;
      }
      return getId(1, dataType);
    } finally {
      close();
    }
  }

  /**
   * Reads the first column of every row; NULL values become null entries in the list.
   */
  public List<Id> getAllIds(DataType dataType)
  {
    try {
      if (null == _rs) {
        executeQuery();
      }
      List<Id> ids = new ArrayList<Id>();
      while (next()) {
        ids.add(getId(1, dataType));
      }
      return ids;
    } finally {
      close();
    }
  }

  /**
   * Get a row version object for the given column
   *
   * @param i
   *          column to check
   * @return row version object for the given column
   */
  public RowVersion getRowVersion(int i)
  {
    try {
      // Chosen from the default database instance: SQL Server versions are read as strings, all
      // others as longs.
      if (BbDatabase.getDefaultInstance().isSqlServer()) {
        return new RowVersion(_rs.getString(i));
      }

      return new RowVersion(_rs.getLong(i));
    } catch (SQLException e) {
      throw new PersistenceRuntimeException(e);
    }
  }

  /**
   * Advance to the next row
   *
   * @return true if advanced to next row, false otherwise (i.e. no more rows)
   */
  public boolean next()
  {
    // Lazily runs the query, so a helper built from a statement can be iterated straight away.
    if (null == _rs)
      executeQuery();
    try {
      return _rs.next();
    } catch (SQLException e) {
      throw new PersistenceRuntimeException(e);
    }
  }

  /**
   * Callback for forEach, receiving the helper positioned on the current row so its getters read
   * that row.
   */
  public interface PerRow
  {
    void row(JdbcQueryHelper q);
  }

}
