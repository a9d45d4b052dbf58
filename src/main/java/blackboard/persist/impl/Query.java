/*
 * Base for JDBC queries. init must supply the database and container before running. executeQuery
 * opens a connection when needed, has the subclass build the statement into _stmt, then runs
 * doExecute. The statement is closed and any connection this class opened is released in the
 * finally block. The run variants hand the query to the persistence service's database manager.
 * Failures are logged to the "sqlerror" log, or the default log, and kept for logLastError.
 */
package blackboard.persist.impl;

import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.db.DbUtil;
import blackboard.persist.Container;
import blackboard.persist.PersistenceException;
import blackboard.platform.log.Log;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.persistence.PersistenceService;
import blackboard.platform.persistence.PersistenceServiceFactory;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public abstract class Query
{
  private static final String SQLERROR_LOG = "sqlerror";

  protected BbDatabase _bbDatabase = null;
  protected Container _container = null;
  protected Statement _stmt = null;

  /**
   * Memoized so the log is looked up once per instance, at the first logged error, falling back to
   * the default log when no "sqlerror" log is configured.
   */
  private Supplier<Log> _sqlErrorLog = Suppliers.memoize(new Supplier<Log>(){
    @Override
    public Log get() {
      LogService logService = LogServiceFactory.getInstance();
      Log log = logService.getConfiguredLog(SQLERROR_LOG);
      if (null == log) {
        log = logService.getDefaultLog();
      }
      return log;
    }});

  private Throwable _lastError = null;

  public Query()
  {
  }

  public void init(BbDatabase bbDatabase, Container container)
  {
    _bbDatabase = bbDatabase;
    _container = container;
  }

  public Container getContainer()
  {
    return _container;
  }

  public BbDatabase getBbDatabase()
  {
    return _bbDatabase;
  }

  protected Statement getStatementHandle()
  {
    return _stmt;
  }

  @Override
  public String toString()
  {
    Statement stmt = getStatementHandle();
    return stmt == null ? super.toString() : stmt.toString();
  }

  public void executeQuery(Connection con) throws SQLException, ConnectionNotAvailableException, PersistenceException
  {
    executeQuery(con, false);
  }

  public void executeQuery(Connection con, boolean shouldHideErrors) throws SQLException, ConnectionNotAvailableException, PersistenceException
  {
    ConnectionManager mgr = null;
    try
    {
      // A null or closed connection is replaced by one from the database's connection manager; a
      // non-null mgr marks that this method owns the connection and must release it.
      if (con == null || con.isClosed())
      {
        mgr = getBbDatabase().getConnectionManager();
        con = mgr.getConnection();
      }

      // _stmt is set before doExecute, so toString, and therefore the error log message, shows the
      // statement instead of the default object text.
      _stmt = prepareStatement(con);
      doExecute(con);
    }
    catch(SQLException err)
    {
      // Recovery is only attempted for a connection this method obtained itself.
      if (mgr != null) 
      { 
        mgr.checkExceptionAndRecover(con, err); 
      }

      if (!shouldHideErrors)
      {
        logSqlError(err);
      }

      // Kept even when logging is hidden, so a caller can log it later through logLastError.
      _lastError = err;
      throw err;
    }
    catch (ConnectionNotAvailableException | PersistenceException | RuntimeException | Error err)
    {
      if(!shouldHideErrors)
      {
        logSqlError(err);
      }
      _lastError = err;
      throw err;
    }
    finally
    {
      // The statement is closed before its connection is released, on success and on failure
      // alike.
      close();

      if (mgr != null)
      {
        mgr.releaseConnection(con); con = null;
      }
    }
  }

  public void logLastError()
  {
    if (_lastError != null) 
    { 
      logSqlError(_lastError); 
    }
  }

  private void logSqlError(Throwable t)
  {
    // Nothing is written unless the log's verbosity includes ERROR.
    if (_sqlErrorLog.get().getVerbosityLevel().implies(LogService.Verbosity.ERROR))
    {
      _sqlErrorLog.get().logError(this + " failed.", t);
    }
  }

  public void close()
  {
    DbUtil.close(_stmt);
    _stmt = null;
  }

  protected abstract Statement prepareStatement(Connection con)
    throws SQLException, PersistenceException;

  protected abstract void doExecute(Connection con) throws SQLException, PersistenceException;

  public final void run() throws PersistenceException
  {
    run((Connection)null);
  }

  public final void runInStats() throws PersistenceException
  {
    ConnectionManager mgr = null;
    Connection con = null;

    try
    {
      // Uses the statistics database's connection, which this method releases itself after run
      // returns or fails.
      mgr = BbDatabase.getStatisticsDefaultInstance().getConnectionManager();
      con = mgr.getConnection();
      run(con);
    }
    catch (ConnectionNotAvailableException e)
    {
      logSqlError(e);
      throw new PersistenceException("Error running query: " + e.getMessage(), e);
    }
    finally
    {
      if(mgr != null) 
      { 
        mgr.releaseConnection(con);
      }
    }
  }

  public final void run(Connection con) throws PersistenceException
  {
    run(con, false);
  }

  private final void run(Connection con, boolean shouldHideErrors) throws PersistenceException
  {
    PersistenceService service = PersistenceServiceFactory.getInstance();
    service.getDbPersistenceManager().runDbQuery(this, con, shouldHideErrors);
  }

  public final void runSilent() throws PersistenceException
  {
    // Passes no connection and asks the database manager to hide errors.
    run((Connection)null, true);
  }
}
