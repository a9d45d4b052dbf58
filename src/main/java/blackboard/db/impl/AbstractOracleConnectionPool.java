package blackboard.db.impl;

import blackboard.db.ConnectionManager;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.db.DataStoreDescriptor;
import blackboard.db.DbUtil;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;

import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.jdbc.OracleConnection;

/**
 * Base connection pool for Oracle data sources.
 * <p/>
 * Every connection handed out gets the configured default row prefetch, optionally the current thread name as session client info and, when a
 * priority is set, the matching resource consumer group.
 */
public abstract class AbstractOracleConnectionPool extends AbstractDataSourcePool
{
  /**
   * Resource Consumer Group: low priority
   */
  public static final String LOW_PRIORITY_CONSUMER_GROUP = "batch";

  /**
   * Resource Consumer Group: standard priority
   */
  public static final String STANDARD_PRIORITY_CONSUMER_GROUP = "oltp";

  /**
   * Oracle JDBC property used for default prefetch or scrollable resultSets
   */
  protected static final String PREFETCH = "default-row-prefetch";

  /**
   * Oracle JDBC property used to set the statement cache size value for the connection cache.
   */
  protected static final String STMT_CACHE = "statement-cache-size";

  /**
   * Property for enable/disable thread name setting.
   */
  private static final String SET_THREAD_NAME = "bbconfig.database.set.thread.name";

  /**
   * The default number of rows fetched per round trip to the database.
   */
  private static final int DEFAULT_PREFETCH = 10;

  /**
   * Row prefetch from the "default-row-prefetch" driver property; the default is 10.
   */
  private final int _prefetch;

  /**
   * Flag for thread name setting property.
   */
  private final boolean _setThreadName;

  /**
   * Construct a new instance of this ConnectionPool.
   *
   * @param config The configuration data describing how this pool should behave (including database location and credentials).
   * @param priority The priority at which to run connections.  If null, does not explicitly set a priority post-connection.
   */
  public AbstractOracleConnectionPool(final DataStoreDescriptor config, final ConnectionManager.Priority priority)
  {
    super(config, priority);
    _prefetch = getDriverProperty(PREFETCH, DEFAULT_PREFETCH);

    ConfigurationService conf = ConfigurationServiceFactory.getInstance();
    // Setting the thread name is on unless the property is explicitly set to something other than
    // "true".
    _setThreadName = Boolean.valueOf(conf.getBbProperty(SET_THREAD_NAME, "true"));
  }

  /**
   * {@inheritDoc ConnectionPoolImpl#getConnection()} -- cast
   *
   * @return new connection
   * @throws blackboard.db.ConnectionNotAvailableException if no connection available
   */
  @Override
  public OracleConnection getConnection() throws ConnectionNotAvailableException
  {
    // The cast assumes the data source returns Oracle connections directly.
    OracleConnection con = (OracleConnection)super.getConnection();
    if (null == con)
    {
      throw new ConnectionNotAvailableException("Unable to retrieve connection: data source returned null");
    }
    // Prefetch and client info failures are only logged; a priority failure rejects the
    // connection.
    setDefaultRowPrefetch(con);
    setSessionThreadInfo(con);
    setConnectionPriority(con);
    return con;
  }

  /**
   * Sets the default row prefetch of the connection; failures are only logged.
   *
   * @param con connection for which to set the prefetch
   */
  private void setDefaultRowPrefetch(final OracleConnection con)
  {
    try
    {
      con.setDefaultRowPrefetch(_prefetch);
    }
    catch (SQLException e)
    {
      LogServiceFactory.getInstance().logInfo("Could not set Oracle prefetch performance parameter", e);
    }
  }

  /**
   * Sets the name of the thread used for a connection in the v$session.CLIENT_INFO column; failures are only logged.
   *
   * @param con connection for which to set the session info
   */
  private void setSessionThreadInfo(final OracleConnection con)
  {
    if (!_setThreadName)
    {
      return;
    }
    CallableStatement stmt = null;
    try
    {
      stmt = con.prepareCall("{call dbms_application_info.set_client_info(?)}");
      // The client info records the thread that takes the connection, not any thread that later
      // uses it.
      stmt.setString(1, Thread.currentThread().getName());
      stmt.execute();
    }
    catch (SQLException e)
    {
      LogServiceFactory.getInstance().logInfo("Could not set thread name", e);
    }
    finally
    {
      DbUtil.close(stmt);
    }
  }


  /**
   * Switches the connection to the resource consumer group matching the priority, if a priority is set
   *
   * @param con connection for which to set the priority
   * @throws ConnectionNotAvailableException if a SQLException occurs
   */
  private void setConnectionPriority(final OracleConnection con) throws ConnectionNotAvailableException
  {
    // If priority not set, we can do nothing.
    if (null == _priority) return;

    Statement stmt = null;
    try
    {
      // switch the consumer group of the session
      final String msg = "Switching connection [%s] to priority: [%s] (consumer group: [%s]";
      // LOW uses the "batch" group; any other priority that is set uses "oltp".
      final String consumerGroup =
          (_priority == ConnectionManager.Priority.LOW) ? LOW_PRIORITY_CONSUMER_GROUP : STANDARD_PRIORITY_CONSUMER_GROUP;
      LogService log = LogServiceFactory.getInstance();
      log.logInfo(String.format(msg, con.getMetaData().getUserName(), _priority, consumerGroup));
      StringBuilder sql = new StringBuilder();
      sql.append("declare ");
      sql.append("  old_group varchar2(30); ");
      sql.append("begin ");
      sql.append("  DBMS_SESSION.SWITCH_CURRENT_CONSUMER_GROUP('").append(consumerGroup);
      // The FALSE argument is passed straight to DBMS_SESSION; the previous group is captured and
      // discarded.
      sql.append("', old_group, FALSE); ");
      sql.append("end;");

      stmt = con.createStatement();
      stmt.execute(sql.toString());
    }
    catch (SQLException e)
    {
      String msg;
      try
      {
        // The user name is fetched again, which may fail too, so there is a plain fallback
        // message.
        msg = "Error initializing connection priority for user " + con.getMetaData().getUserName();
      }
      catch (SQLException se)
      {
        msg = "Error initializing connection priority";
      }
      LogServiceFactory.getInstance().logError(msg, e);
      // The rejected connection is released, so the count kept in the parent class stays balanced.
      releaseConnection(con);
      throw new ConnectionNotAvailableException(msg, e);
    }
    finally
    {
      DbUtil.close(stmt);
    }
  }
}
