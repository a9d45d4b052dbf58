package blackboard.db;

import blackboard.base.InitializationException;
import blackboard.data.ValidationException;
import blackboard.db.impl.MonitoringConnectionPool;
import blackboard.db.impl.SafetyNetConnection;
import blackboard.db.impl.SafetyNetConnectionPool;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.DatabaseContainer;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.RuntimeBbServiceException;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.monitor.db.impl.ConnectionMonitorImpl;
import blackboard.util.ExceptionUtil;

import com.google.common.base.Preconditions;

import java.lang.reflect.Constructor;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.dbcp2.DelegatingConnection;

public class ConnectionManager
{
    public static final String QUERY_PRIORITIZATION_SUPPORTED =
        "database.query.prioritization.supported";

    /**
     * The default value for whether or not the query prioritization feature is enabled.
     */
    private static final String DEFAULT_QUERY_PRIORITIZATION_ENABLED = "false";

    public enum Priority {

        /** Priority for "ordinary" requests. */
        STANDARD,

        /** Lower priority for background and batch processes. */
        LOW
    };

    /** The database configuration for this connection manager. */
    private final DataStoreDescriptor _config;

    private LogService _log;
    private ContextManager _cxMgr;

    /**
     * A flag indicating whether or not the query prioritization feature is enabled.
     * If the feature is not enabled, connection priority is ignored.
     */
    private Boolean _prioritizationEnabled;

    /**
     * A flag indicating whether or not a resource governor is available in the database.
     * If it is not available, connection priority is ignored.
     * This variable caches the result of a call to the database to determine this setting.
     */
    private Boolean _resourceGovernorAvailable;

    private String _dbTypeStr;
    private DbType _dbType;

    private static final String VI_TEMPLATE = ".*-template";
    private static final String STATS_TEMPLATE = "stats-.*-template";
    private static final Pattern TEMPLATE_MATCHER = Pattern.compile(STATS_TEMPLATE + '|' + VI_TEMPLATE);

    /**
     * Keeps track of pending cache refreshes that will be sent out after a transaction
     * is committed.  The values are built up as each cache refresh is registered within
     * a transaction.  Once the transaction is committed or rolled back, the cache listeners
     * will be notified for each element in this set.
     */
    private static final ThreadLocal<Set<PendingCacheRefresh>> PENDING_CACHE_REFRESHES = new ThreadLocal<Set<PendingCacheRefresh>>();

    /**
     * A container for the connection state of each thread.
     */
    protected static class ConnectionState
    {
        PinnedHolder<Boolean> _connectionFlag = new PinnedHolder<Boolean>();
        PinnedHolder<Connection> _connections = new PinnedHolder<Connection>();
        PinnedHolder<Connection> _txConnections = new PinnedHolder<Connection>();
        PinnedHolder<Throwable> _exceptions = new PinnedHolder<Throwable>();
        PinnedHolder<Priority> _currentPriority = new PinnedHolder<Priority>();

        /**
         * Keeps track of connections that were requested from each database within the
         * current thread.  Requests that fulfill a request for an already-open connection
         * are not included, only connections that are opened directly and returned to
         * a connection pool.
         */
        OpenConnectionHolder _openConnection = new OpenConnectionHolder();

        private ConnectionState()
        {
        }

        /**
         * Gets the priority most recently set on the current thread for establishing connections
         * to the database identified by the supplied databaseKey.
         *
         * @param databaseKey The database key.
         * @return The priority previously associated with the specified database key for the
         * current thread.  May be null.
         */
        public Priority getCurrentPriority(String databaseKey)
        {
            return _currentPriority.getObject(databaseKey);
        }

        /**
         * Sets the priority for the current thread for establishing connections to the
         * database identified by the supplied databaseKey.
         *
         * @param p The priority to set for this database key on the desired thread.
         * @param databaseKey The database key.
         */
        public void setCurrentPriority(Priority p, String databaseKey)
        {
            // This replaces the whole holder rather than adding to it, so any priority stored for
            // another database key on this thread is dropped.
            _currentPriority = new PinnedHolder<Priority>(p, databaseKey);
        }

        /**
         * Returns the most recent throwable state for a database key is the current thread.
         * This is only used for retrieving throwables encountered during transactions.
         *
         * @param databaseKey The database key.
         * @return The most recent throwable state for the current thread.
         */
        public Throwable getException(String databaseKey)
        {
            return _exceptions.getObject(databaseKey);
        }

        /**
         * Restores the throwable state of a database key for this thread to the default.
         *
         * @param databaseKey The database key.
         */
        public void removeException(String databaseKey)
        {
            _exceptions.remove(databaseKey);
        }

        /**
         * Retrieves the pinned connection state for a database key in this thread.
         *
         * @param databaseKey The database key.
         * @return The pinned connection state for a database key in this thread.
         * A default state of "false" will be returned if no value is found for the
         * specified database key.
         */
        public Boolean getConnectionFlag(String databaseKey)
        {
            // A missing flag counts as not pinned.
            Boolean flag = _connectionFlag.getObject(databaseKey);
            return (flag == null) ? Boolean.FALSE : flag;
        }

        /**
         * Removes a pinned connection state for a database key in this thread.
         *
         * @param databaseKey The database key.
         */
        public void removeConnectionFlag(String databaseKey)
        {
            _connectionFlag.remove(databaseKey);
        }

        /**
         * Retrieves the holder of a set of pinned connection states.
         *
         * @return The supplied pinned connection flag holder object.
         */
        public PinnedHolder<Boolean> getConnectionFlagHolder()
        {
            return _connectionFlag;
        }

        /**
         * Sets the holder of the pinned connection states information for this thread.
         *
         * @param h The pinned connection flag holder object.
         */
        public void setConnectionFlagHolder(PinnedHolder<Boolean> h)
        {
            _connectionFlag = h;
        }

        /**
         * Retrieves the connection associated with a database key in the current thread.
         *
         * @param databaseKey The database key.
         * @return The connection for the specified database key.  May be null.
         */
        public Connection getConnection(String databaseKey)
        {
            return _connections.getObject(databaseKey);
        }

        /**
         * Purges a connection (and associated pinned state) for a database key in this thread.
         *
         * @param databaseKey The database key.
         */
        public void purgeConnection(String databaseKey)
        {
            removeConnection(databaseKey);
            removeConnectionFlag(databaseKey);
        }

        /**
         * Purges the tx connection (and associated pinned state) for a database key in this thread.
         *
         * @param databaseKey The database key.
         */
        public void purgeTxConnection(String databaseKey)
        {
            removeException(databaseKey);
            removeTxConnection(databaseKey);
        }

        /**
         * Purges a connection, pinned state and transactional state for a database key in this thread.
         *
         * @param databaseKey The database key.
         */
        public void purgeState(String databaseKey)
        {
            purgeConnection(databaseKey);
            purgeTxConnection(databaseKey);
        }

        /**
         * Removes a connection in this thread.
         *
         * @param databaseKey The database key.
         */
        public void removeConnection(String databaseKey)
        {
            _connections.remove(databaseKey);
        }

        /**
         * Retrieves the holder of a set of connections.
         *
         * @return The supplied connection holder object.
         */
        public PinnedHolder<Connection> getConnectionHolder()
        {
            return _connections;
        }

        /**
         * Sets the holder of the connection information for this thread.
         *
         * @param h The connection holder object.
         */
        public void setConnectionHolder(PinnedHolder<Connection> h)
        {
            _connections = h;
        }

        /**
         * Retrieves the tx connection in this thread.
         *
         * @param databaseKey The database key.
         * @return The tx connection for the specified database key.  May be null.
         */
        public Connection getTxConnection(String databaseKey)
        {
            return _txConnections.getObject(databaseKey);
        }

        /**
         * Removes the transactional connection in this thread for a database key.
         *
         * @param databaseKey The database key.
         */
        public void removeTxConnection(String databaseKey)
        {
            _txConnections.remove(databaseKey);
        }

        /**
         * Retrieves the holder of a set of connections.
         *
         * @return The supplied connection holder object.
         */
        public PinnedHolder<Connection> getTxConnectionHolder()
        {
            return _txConnections;
        }

        /**
         * Sets the holder of the connection information for this thread.
         *
         * @param h The connection holder object.
         */
        public void setTxConnectionHolder(PinnedHolder<Connection> h)
        {
            _txConnections = h;
        }

        /**
         * Retrieves the holder of the open connection for this thread.
         *
         * @return The open connection holder object.
         */
        public OpenConnectionHolder getOpenConnectionHolder()
        {
            return _openConnection;
        }
    }

    /**
     * A database container for database state in this thread.
     * @param <T> The type of state object contained.
     */
    protected static class PinnedHolder<T>
    {
        /**
         * A map of database keys to database state objects.
         */
        Map<String, T> _objMap = new HashMap<String, T>();

        /**
         * Constructs a new state container.
         */
        public PinnedHolder()
        {
        }

        /**
         * Constructs a new state container with the supplied state associated
         * with the specified database key.
         *
         * @param c The database state.
         * @param databaseKey The database key.
         */
        public PinnedHolder(T c, String databaseKey)
        {
            this();
            add(c, databaseKey);
        }

        /**
         * Adds the supplied database state object for a database key in this thread.
         *
         * @param c The database state.
         * @param databaseKey The database key.
         */
        public void add(T c, String databaseKey)
        {
            _objMap.put(databaseKey, c);
        }

        /**
         * Removes a singular database key state in this thread.
         *
         * @param databaseKey The database key.
         */
        public void remove(String databaseKey)
        {
            _objMap.remove(databaseKey);
        }

        /**
         * Retrieves a singular database key state in this thread.
         *
         * @param databaseKey The database key.
         * @return The database state for the specified database key.  May be null.
         */
        public T getObject(String databaseKey)
        {
            return _objMap.get(databaseKey);
        }
    }

    /**
     * A thread-local storage of all database states in this thread.
     */
    protected static final ThreadLocal<ConnectionState> CONNECTION_STATE = new ThreadLocal<ConnectionState>()
    {
        @Override
        protected ConnectionState initialValue()
        {
            return new ConnectionState();
        }
    };

    /**
     * A container for a set of open connections.
     */
    private static class OpenConnectionHolder
    {
        /**
         * The set of currently open connections.
         */
        private Set<Connection> _openConns = new HashSet<Connection>();

        /**
         * Counts the number of connections opened since this holder was created or since
         * the last time this counter was cleared.  Only includes connections that were not
         * pinned to the current thread.
         */
        private long _openedCount = 0;

        /**
         * Constructs a new instance.
         */
        public OpenConnectionHolder()
        {
        }

        /**
         * Adds a connection to the set of open connections in this instance.
         *
         * @param c The connection to add.
         */
        public void add(Connection c)
        {
            _openConns.add(c);
            _openedCount++;
        }

        /**
         * Removes a connection from the set of open connections in this instance.
         *
         * @param c The connection to remove.
         */
        public void remove(Connection c)
        {
            _openConns.remove(c);
        }

        public Set<Connection> getOutstandingConnections()
        {
            return _openConns;
        }

        /**
         * Returns the number of opened connections.  Only includes connections that were not
         * pinned to the current thread.
         *
         * @return The number of opened connections.
         */
        public long getAndResetOpenedCount()
        {
            long result = _openedCount;
            _openedCount = 0;
            return result;
        }
    }

    /**
     * Indicates whether to trace when
     * {@link ConnectionManager#getConnection()} calls are nested.  Defaults to
     * <code>false</code>, but can be enabled for debugging purposes.
     */
    private static boolean _traceNestedConnections = false;

    private static boolean _traceConnectionCount = false;

    private static int _connectionCount = 0;

    /**
     * The underlying connection pool.
     */
    private Map<Priority, ConnectionPoolBolus> _connectionPools;

    /**
     * If not null, causes the full stack trace of each connection open to be kept until its
     * corresponding close.  A map key is a connection object and a map value is the stack trace
     * of its corresponding open.<br />
     * {@code Map<Connection, Exception>}
     */
    private static Map<Connection, Exception> CONNECTION_OPENERS;

    /**
     * Constructor.
     *
     * @param config The database configuration for this connection manager.
     * @throws InitializationException If an error occurs while establishing the database connection.
     */
    ConnectionManager(DataStoreDescriptor config)
    throws InitializationException
    {
        _connectionPools = new HashMap<Priority, ConnectionPoolBolus>();

        _config = config;

        try
        {
            _log = LogServiceFactory.getInstance();
            _cxMgr = ContextManagerFactory.getInstance();

            _dbTypeStr = config.getAppVersion().getType();

            DbType resolvedType = null;

            try
            {
                // An unknown type string is only logged, which leaves the database type null.
                resolvedType = DbTypes.valueOfCaseInsensitive(_dbTypeStr);
            }
            catch (IllegalArgumentException e)
            {
                LogServiceFactory.getInstance().logWarning(_dbTypeStr + " is not a recognised database type");
            }

            _dbType = resolvedType;

            // Prioritization is read once at construction. When it is false, no LOW pool exists
            // and priority requests are ignored.
            _prioritizationEnabled = Boolean.parseBoolean(ConfigurationServiceFactory.getInstance().
                    getBbProperty("bbconfig.database.query.prioritization.enabled", DEFAULT_QUERY_PRIORITIZATION_ENABLED));

            // The STANDARD pool is always created; the LOW pool is added only when prioritization
            // is enabled.
            initConnection(Priority.STANDARD, config);

            if(_prioritizationEnabled)
            {
                initConnection(Priority.LOW, config);
            }
        }
        catch(Exception e)
        {
            // Any failure, including an unknown driver or pool class, is reported as a single
            // InitializationException.
            InitializationException result = new InitializationException(
                    "Error initializing connection manager", e);
            _log.logFatal("Error initializing connection manager", result);
            throw result;
        }
    }

    /**
     * Returns the database type of this connection manager's data store.
     *
     * @return The database type of this connection manager's data store.
     */
    public DbType getDbType()
    {
        return _dbType;
    }

    /**
     * Sets the priority for the current thread for establishing connections to the database.
     *
     * The current thread's priority setting must be _explicitly_ removed by calling
     * this method and passing a null value for the priority argument.  Failure
     * to do so can result in threads that are inadvertently deprioritized.  Usually
     * this requires the method call to be contained in a finally block.
     *
     * The priority argument may be null.  A null value resets the thread to the default
     * priority.  Nothing happens if the feature is not enabled or no resource governor
     * is available.
     *
     * It is illegal to change the priority of a thread while a transaction connection is open
     * for the current thread *under the current database key*.  Changing priority multiple times
     * within a thread is allowed nonetheless, provided that there is no such connection.
     *
     * @param priority the new thread priority
     * @throws PersistenceRuntimeException if attempting to change thread priority
     * while a transaction connection is open, or if there is an exception thrown
     * assessing whether a connection is open.
     *
     * @see PersistenceRuntimeException
     */
    public void setThreadPriority(Priority priority)
    {
        ConnectionState state = CONNECTION_STATE.get();

        // If there is no resource governor available or the feature is turned off, nothing happens.
        if(_prioritizationEnabled && isResourceGovernorAvailable())
        {
            try
            {
                PinnedHolder<Connection> currentConnection = state.getTxConnectionHolder();
                Priority currentPriority = getThreadPriority();

                // The priority may not be switched while a transaction connection is open.
                if(currentConnection.getObject(getDescriptor().getDbName()) != null &&
                        !currentConnection.getObject(getDescriptor().getDbName()).isClosed() && currentPriority != priority)
                {
                    String msg = "Attempt to change thread priority while a connection is active under a " +
                            "different priority.";
                    throw new PersistenceRuntimeException(msg);
                }

                state.setCurrentPriority(priority, getDescriptor().getDbName());
            }
            catch(SQLException se)
            {
                String msg = "Exception encountered while attempting to assess whether " +
                        "a connection is active during a priority switch.";
                throw new PersistenceRuntimeException(msg, se);
            }
        }
    }

    /**
     * Removes the priority of the current thread for establishing connections to the database (resets
     * it to its default).
     *
     * Executing this will _not_ result in the current pinned connection for the thread under this
     * database key to be discarded.
     *
     * @throws PersistenceRuntimeException if attempting to remove thread priority
     * while a transaction connection is open, or if there is an exception thrown
     * assessing whether a connection is open.
     *
     */
    public void clearDatabasePriority()
    {
        setThreadPriority(null);
    }

    // Checks via the DB if the resource governor is available since it can't be assumed. The answer is cached.
    private boolean isResourceGovernorAvailable()
    {
        // The answer is cached after the first check, including the negative answer given when the
        // check fails, so a failure is never retried.
        if(_resourceGovernorAvailable == null)
        {
            final String msg;

            try
            {
                // Checking opens a STANDARD connection, which can call back into this method
                // before the cached value is set.
                Connection conn = getNewConnection(Priority.STANDARD);

                try
                {
                    _resourceGovernorAvailable = DbPlatformUtil.hasResourceGovernor(conn, _dbTypeStr);
                    _log.logInfo("Resource governor available: " + _resourceGovernorAvailable);
                }
                finally
                {
                    returnConnectionToPool(conn);
                }
            }
            catch(Exception e)
            {
                msg = "Could not determine whether a resource governor exists. Assuming no.";
                _log.logError(msg, e);
                _resourceGovernorAvailable = Boolean.FALSE;
            }

        }

        return _resourceGovernorAvailable;
    }

    /**
     * Gets the connection pool instance to use for the given priority.
     *
     * @param priority priority of pool to get
     */
    private ConnectionPoolBolus getPool(Priority priority)
    {
        return _connectionPools.get(priority);
    }

    /**
     * Performs a database transaction.
     *
     * @param transaction The database transaction.
     * @throws PersistenceException If a persistence error occurs.
     * @throws ValidationException If a validation error occurs.
     */
    public void performTransaction(DatabaseTransaction transaction)
    throws PersistenceException, ValidationException
    {
        ConnectionState state = CONNECTION_STATE.get();
        Connection con = state.getTxConnection(getDescriptor().getDbName());
        // A transaction is already open on this thread for this database. The work joins it: there
        // is no commit, rollback or cleanup here, and the outer call does all of that.
        if (con != null)
        {
            // Grab the connection and run the transaction on this connection
            // This allows for transaction nesting
            transaction.run(con);
            return;
        }

        PinnedHolder<Connection> currentPinned = state.getConnectionHolder();
        PinnedHolder<Boolean> currentPinnedFlag = state.getConnectionFlagHolder();

        boolean origAutoCommit = true;

        try
        {
            try
            {
                con = getConnection();
                origAutoCommit = con.getAutoCommit();
                con.setAutoCommit(false);

                // The raw connection is wrapped so that nested code receives a connection whose
                // commit, setAutoCommit and close do nothing. Only this outermost call commits or
                // rolls back, through con.
                Connection txConn = createTxConnection(con);

                // The wrapper is installed both as the transaction connection and as the thread's
                // current connection. Nested performTransaction calls and getConnection calls then
                // reuse it instead of taking a second pool connection.
                state.setTxConnectionHolder(new PinnedHolder<Connection>(txConn, getDescriptor().getDbName()));
                // This clears any throwable left over from an earlier transaction on this key, so
                // the check after run only sees failures recorded during this transaction.
                state.removeException(getDescriptor().getDbName());
                state.setConnectionHolder(new PinnedHolder<Connection>(txConn, getDescriptor().getDbName()));
                transaction.run(txConn);

                // A throwable recorded in the thread state during run forces the transaction to
                // fail and roll back, even when run itself returned normally.
                if (state.getException(getDescriptor().getDbName()) != null)
                    throw new PersistenceException(CONNECTION_STATE.get().getException(getDescriptor().getDbName()));

                commitTransaction(con);
            }
            catch (PersistenceException e)
            {
                rollbackTransaction(con);
                throw e;
            }
            catch (ValidationException e)
            {
                rollbackTransaction(con);
                throw e;
            }
            catch (Throwable t)
            {
                rollbackTransaction(con);
                ExceptionUtil.checkForThreadDeath(t);
                throw new PersistenceException("Error executing database transaction " +
                        transaction.getName() + ": ", t);
            }
        }
        finally
        {
            try
            {
                // Auto-commit is read from the raw connection, not the wrapper; TxConnection
                // always reports false. It is written back only if it differs from what it was
                // before the transaction began.
                if (con != null && con.getAutoCommit() != origAutoCommit)
                    con.setAutoCommit(origAutoCommit);
            }
            catch (SQLException e)
            {
                LogServiceFactory.getInstance().logError("Failed resetting autocommit", e);
            }
            finally
            {
                try
                {
                    // Order matters here. The transaction state is purged and the earlier holders
                    // are restored before the release. releaseConnection skips connections that
                    // match the transaction connection or sit behind a pinned flag. With this
                    // order, an outer pinned connection keeps its pin, and a plain pool connection
                    // goes back to the pool.
                    state.purgeTxConnection(getDescriptor().getDbName());
                    state.setConnectionHolder(currentPinned);
                    state.setConnectionFlagHolder(currentPinnedFlag);
                    releaseConnection(con);
                }
                finally
                {
                    // We can potentially have pendingCache notification from nested transactions.
                    // This will process the outermost and inner most scenarios
                    sendPendingCacheRefreshes();
                }
            }
        }
    }

    /**
     * Performs a database transaction.
     *
     * @param transaction The database transaction.
     * @param con The connection on which the transaction will be performed.
     * @throws PersistenceException If a persistence error occurs.
     * @throws ValidationException If a validation error occurs.
     */
    public void performTransaction(DatabaseTransaction transaction, Connection con)
    throws PersistenceException, ValidationException
    {
        ConnectionState state = CONNECTION_STATE.get();

        if (con == null)
        {
            performTransaction(transaction);
            return;
        }

        PinnedHolder<Connection> currentConn = state.getTxConnectionHolder();
        PinnedHolder<Connection> currentPinnedConn = state.getConnectionHolder();
        PinnedHolder<Boolean> currentPinnedFlag = state.getConnectionFlagHolder();
        Set<PendingCacheRefresh> currentPendingRefreshes = PENDING_CACHE_REFRESHES.get();

        // If getAutoCommit throws, this stays false, and the finally block then sets the caller's
        // connection to auto-commit false.
        boolean autoCommit = false;
        try
        {
            autoCommit = con.getAutoCommit();
            con.setAutoCommit(false);

            Connection txConn = createTxConnection(con);
            state.setTxConnectionHolder(new PinnedHolder<Connection>(txConn, getDescriptor().getDbName()));
            state.setConnectionHolder(new PinnedHolder<Connection>(txConn, getDescriptor().getDbName()));
            // The outer set of pending refreshes is set aside, so the flush at the end sends only
            // what this transaction registered. The outer set is put back afterwards, still
            // unsent.
            PENDING_CACHE_REFRESHES.set(null);

            transaction.run(txConn);
            commitTransaction(con);
        }
        catch (PersistenceException e)
        {
            rollbackTransaction(con);
            throw e;
        }
        catch (ValidationException e)
        {
            rollbackTransaction(con);
            throw e;
        }
        catch (Throwable t)
        {
            rollbackTransaction(con);
            ExceptionUtil.checkForThreadDeath(t);
            throw new PersistenceException("Error executing database transaction " +
                transaction.getName() + ": ", t);
        }
        finally
        {
            try
            {
                try
                {
                    // Failures restoring auto-commit are swallowed, apart from thread death, so
                    // that restoring the thread state below still runs.
                    con.setAutoCommit(autoCommit);
                }
                catch (Throwable t)
                {
                    ExceptionUtil.checkForThreadDeath(t);
                    // Ignore this exception, most likely the connection has gone down
                    // and we have recovered.
                }

                state.setTxConnectionHolder(currentConn);
                state.setConnectionHolder(currentPinnedConn);
                state.setConnectionFlagHolder(currentPinnedFlag);
            }
            finally
            {
                sendPendingCacheRefreshes();
                PENDING_CACHE_REFRESHES.set(currentPendingRefreshes);
            }
        }
    }

    /**
     * Performs a database operation using a supplied connection.  Operations
     * are similar to transactions except that they are not protected by commit() and
     * rollback().
     *
     * @param operation The database operation.
     * @param con The connection on which the operation will be performed.
     */
    public void performOperation(DatabaseOperation operation, Connection con)
    {
        ConnectionState state = CONNECTION_STATE.get();

        Preconditions.checkNotNull(operation, "Database operation may not be null");
        Preconditions.checkNotNull(con, "Connection may not be null");

        PinnedHolder<Connection> currentConn = state.getTxConnectionHolder();
        PinnedHolder<Connection> currentPinnedConn = state.getConnectionHolder();
        PinnedHolder<Boolean> currentPinnedFlag = CONNECTION_STATE.get().getConnectionFlagHolder();

        try
        {
            // This installs an empty pinned flag holder before the supplied connection is installed.
            // A getConnection call during the operation then treats the connection as non-pinned
            // and hands back a TxConnection wrapper around it.
            state.setConnectionFlagHolder(new PinnedHolder<Boolean>());
            state.setConnectionHolder(new PinnedHolder<Connection>(con, getDescriptor().getDbName()));

            operation.run();
        }
        finally
        {
            // The transaction connection holder is restored even though it is never replaced here,
            // so whatever the operation changed is undone.
            state.setTxConnectionHolder(currentConn);
            state.setConnectionHolder(currentPinnedConn);
            state.setConnectionFlagHolder(currentPinnedFlag);
        }
    }

    /**
     * Makes a commitment to the database and applies the changes.
     *
     * @param con The database connection.
     * @throws SQLException If a database error occurs.
     * @throws PersistenceException If a persistence error occurs.
     */
    private void commitTransaction(Connection con) throws PersistenceException, SQLException
    {
        // don't do anything if this this is nested
        if (con instanceof TxConnection)
            return;
        try
        {
            try
            {
                // The content system is committed before the database. A failure there that
                // surfaces as a RuntimeBbServiceException is only logged at debug level, and the
                // database commit still goes ahead.
                ContentSystemServiceExFactory.getInstance().commitTransaction();
            }
            catch (RuntimeBbServiceException e)
            {
                LogServiceFactory.getInstance().logDebug("Could not commit Xythos context", e);
            }
            con.commit();
        }
        catch (PersistenceException e) // roll back before rethrowing
        {
            con.rollback();
            throw e;
        }
    }

    /**
     * Reverses all changes made in the current transaction.
     *
     * @param con The database connection.
     */
    private void rollbackTransaction(Connection con)
    {
        try
        {
            ContentSystemServiceExFactory.getInstance().rollbackTransaction();
        }
        catch (RuntimeBbServiceException e)
        {
            LogServiceFactory.getInstance().logDebug("Could not roll back Xythos context", e);
        }
        finally
        {
            // The database rollback runs in finally, so it happens even if the content-system
            // rollback throws something other than RuntimeBbServiceException.
            DbUtil.rollbackConnection(con);
        }
    }

    /**
     * Returns a database connection.
     *
     * @return The database connection.
     * @throws ConnectionNotAvailableException If the database connection is not available.
     */
    public Connection getConnection()
    throws ConnectionNotAvailableException
    {
        return getConnection(getThreadPriority());
    }

    /**
     * Returns a database connection.  The priority argument is only used when a new
     * connection has to be obtained, and a low priority is only honoured if the Query
     * Prioritization feature is enabled and a resource governor is available.
     *
     * @param p the desired priority
     *
     * @return The database connection.
     * @throws ConnectionNotAvailableException If the database connection is not available.
     */
    public Connection getConnection(Priority p)
    throws ConnectionNotAvailableException
    {
        Connection conn;

        ConnectionState state = CONNECTION_STATE.get();

        conn = state.getConnection(getDescriptor().getDbName());
        if (conn != null)  // We have a cached or pinned connection
        {
            // If a connection is pinned then make the requester use it
            if (state.getConnectionFlag(getDescriptor().getDbName())) // if it is a pinned connection
            {
                // If isClosed cannot be checked, the connection is treated as closed and replaced.
                boolean isClosed = true;
                try
                {
                    isClosed = conn.isClosed();
                }
                catch (SQLException sqe)
                {
                    LogServiceFactory.getInstance().logDebug("Could not validate connection viability", sqe);
                }

                if (isClosed)
                {
                    // The replacement is pinned under the same key, so later calls on this thread
                    // see the new connection.
                    conn = getNewConnection(p);
                    pinConnection(conn);
                }

                return conn;
            }

            // A connection that is cached but not pinned, such as the one installed by
            // performTransaction or performOperation, is shared through a wrapper. Closing or
            // committing the wrapper leaves the underlying connection alone.
            conn = createTxConnection(conn);
        }
        else
        {
            conn = getNewConnection(p);
        }

        return conn;
    }

    /**
     * Causes the thread to keep the same connection until it is explicitly released.
     * <p>
     * Be careful to ensure that a releaseConnection() call is done on the thread
     * that called this method.
     *
     * Assumes that getThreadPriority() will be the priority of the returned connection
     */
    public void pinConnection()
    {
        try
        {
            Connection con = getConnection(getThreadPriority());
            // If no connection can be obtained, the failure is only logged, and nothing is pinned.
            pinConnection(con);
        }
        catch (ConnectionNotAvailableException e)
        {
            LogServiceFactory.getInstance().logError("Could not pin connection thread", e);
        }
    }

    /**
     * Pins a given connection to the thread for the given dbkey, until it is explicitly released.
     */
    private void pinConnection(Connection con)
    {
        ConnectionState state = CONNECTION_STATE.get();       
        // A connection that is already pinned for this key is overwritten in the holder without
        // being released.
        state.getConnectionHolder().add(con, getDescriptor().getDbName());
        state.getConnectionFlagHolder().add(true, getDescriptor().getDbName());
    }

    /**
     * Returns a database connection outside of a transaction.  All connections
     * obtained via this method <b>must</b> be released via
     * {@link #releaseConnectionOutsideTransaction(Connection)}.
     *
     * @return The database connection.
     * @throws ConnectionNotAvailableException If the database connection is not available.
     */
    public Connection getConnectionOutsideTransaction()
    throws ConnectionNotAvailableException
    {
        // Under the in-transaction unit-test flag, this returns an ordinary connection, and
        // releaseConnectionOutsideTransaction accepts it without releasing it.
        if (BbDatabase.INSIDE_TX_UNIT_TEST)
            return getConnection();
        // The marker wrapper lets releaseConnection reject these connections. It also sends them
        // past the transaction and pin checks when released through
        // releaseConnectionOutsideTransaction.
        return new NewNestedTxConnection(getNewConnection(getThreadPriority()));
    }

    /**
     * Checks whether the given connection, or the thread's current connection if
     * <code>null</code> is passed, has auto-commit turned off.
     * @param con The connection to check
     * @return <code>true</code> if the connection is in a transaction.
     */
    public boolean isInTransaction(Connection con)
    throws PersistenceRuntimeException
    {
        ConnectionState state = CONNECTION_STATE.get();
        try
        {
            // With no argument, the thread's current connection for this key is checked. No
            // current connection means no transaction.
            if (con == null)
                con = state.getConnection(getDescriptor().getDbName());
            if (con == null)
                return false;
            return !con.getAutoCommit();
        }
        catch (SQLException e)
        {
            throw new PersistenceRuntimeException(e);
        }
    }

    /**
     * Returns a new database connection.
     *
     * @return The database connection.
     * @throws ConnectionNotAvailableException If the database connection is not available.
     */
    private Connection getNewConnection(final Priority p)
    throws ConnectionNotAvailableException
    {
        // The whole method body runs as a privileged action.
        final Connection result;

        try
        {
            result = AccessController.doPrivileged(new PrivilegedExceptionAction<Connection>()
            {
                @Override
                public Connection run()
                throws ConnectionNotAvailableException
                {
                    Priority priority = p;
                    Connection con;
                    Context ctx = getContext();

                    // If this is a low priority request we necessary may have to disregard the priority requested.
                    if(priority == Priority.LOW)
                    {
                        // A low-priority request is silently downgraded to STANDARD unless
                        // prioritization is enabled and a resource governor is present. Only
                        // STANDARD is sure to have a pool otherwise.
                        priority = (_prioritizationEnabled && isResourceGovernorAvailable() ?
                                    priority : Priority.STANDARD);

                        _log.logInfo("Low priority connection requested. Priority actually provided: " + priority);
                    }

                    // The reference count is raised before anything can fail, and every later
                    // failure path has to account for it. With no context on the thread this
                    // returns 0, and no nesting is traced.
                    int refCount = incrementReferenceCount(ctx);

                    // We want to initialize on first connection attempt, not on startup
                    boolean poolInitialized = _connectionPools.get(priority)._initialized;
                    if (!poolInitialized)
                    {
                        try
                        {
                            initPool(priority);
                        }
                        catch (InitializationException e)
                        {
                            throw new ConnectionNotAvailableException("Failed to retrieve db connection.", e);
                        }
                    }

                    if (_traceNestedConnections && refCount > 1)
                    {
                        _log.logWarning("Nested call to getConnection().", new Throwable());
                    }

                    con = getPool(priority)._pool.getConnection();

                    // Auto-commit is forced back on only when unwrapping yields null. Connections
                    // that unwrap to a pool connection are handed out with whatever auto-commit
                    // state the pool gives them. If the check fails, the connection goes back to
                    // the pool and the context reference count is undone before the failure is
                    // reported.
                    if (null == SafetyNetConnection.unwrap(con))
                    {
                        try
                        {
                            // If (and only if) the auto commit state is not true, set it true
                            if (!con.getAutoCommit())
                            {
                                con.setAutoCommit(true);
                            }
                        }
                        catch (SQLException e)
                        {
                            // There seems to be a problem with this connection. Don't leave it in use.
                            getPool(priority)._pool.releaseConnection(con);
                            decrementReferenceCount(ctx);
                            throw new ConnectionNotAvailableException("Error checking auto-commit state and isolation level", e);
                        }
                    }

                    try
                    {
                        // The schema search path is set on every connection handed out, since a
                        // pooled connection may come back with a different one.
                        DbUtil.setSchemaPath(con, _dbType, false);
                    }
                    catch (SQLException e)
                    {
                        getPool(priority)._pool.releaseConnection(con);
                        decrementReferenceCount(ctx);
                        throw new ConnectionNotAvailableException("failed to set schema search path", e);
                    }

                    if (_traceConnectionCount)
                    {
                        incrementConnectionCount();
                    }

                    // Open-connection tracking and opener tracing are keyed by the unwrapped pool
                    // connection, not by the wrapper handed to the caller. Release and cleanup
                    // unwrap the same way, so both sides find the same entry whichever wrapper
                    // they are given.
                    Connection innermostCon = unwrapPoolConnection(con);
                    // This is recorded per thread, so cleanUnreleasedConnections can return
                    // anything this thread opened but never released.
                    CONNECTION_STATE.get().getOpenConnectionHolder().add(innermostCon);

                    if (null != CONNECTION_OPENERS)
                    {
                        Exception creationCallstackHolder = new Exception();
                        // The call stack is also stored on the wrapper, so cleanup can still log
                        // the opener when the map lookup misses.
                        if (con instanceof SafetyNetConnection)
                        {
                            ((SafetyNetConnection)con).setCreationCallstackHolder(creationCallstackHolder);
                        }
                        CONNECTION_OPENERS.put(innermostCon, creationCallstackHolder);
                    }

                    return con;
                }
            });
        }
        catch (PrivilegedActionException e)
        {
            Exception cause = e.getException();

            // The action can only throw ConnectionNotAvailableException, so any other cause is
            // wrapped unchecked.
            if(cause instanceof ConnectionNotAvailableException)
            {
                throw (ConnectionNotAvailableException)cause;
            }
            else
            {
                // can't happen
                throw new RuntimeException(cause);
            }
        }

        return result;
    }

    /**
     * Closes the connection manager.
     */
    public void close()
    {
        Collection<ConnectionPoolBolus> pools = _connectionPools.values();
        // Every priority pool is closed, including pools that were never initialised.
        for(ConnectionPoolBolus cpb : pools)
        {
            cpb._pool.close();
        }
    }

    /**
     * Resets the connection.
     */
    public void resetConnection()
    {
        ConnectionState state = CONNECTION_STATE.get();

        // Only the current connection and its pinned flag are dropped. The connection is not
        // returned to the pool here.
        if (state.getConnection(getDescriptor().getDbName()) != null)
        {
            state.purgeConnection(getDescriptor().getDbName());
        }
    }

    /**
     * Discards a connection from its available pool.  If this connection is still
     * available for its thread via getConnection(), it will still be usable.
     *
     * @param con The connection.
     */
    private void discardConnection(Connection con)
    {
        Preconditions.checkNotNull(con, "Connection may not be null");

        try
        {

            // The connection is discarded from the pool of the thread's current priority.
            getPool(getThreadPriority())._pool.discardConnection(con);
        }
        catch (SQLException e)
        {
            LogServiceFactory.getInstance().logError("Could not discard connection", e);
        }
    }

    /**
     * Releases a database connection.
     *
     * @param con The database connection.
     * @throws IllegalArgumentException if passed a connection obtained via {@link #getConnectionOutsideTransaction}
     */
    public void releaseConnection(Connection con)
    throws RuntimeException
    {
        // Outside-transaction connections have to take the path that ignores transaction and pin
        // state. Otherwise they could be skipped as though they belonged to the current
        // transaction.
        if (con instanceof NewNestedTxConnection)
            throw new IllegalArgumentException("Must use releaseConnectionOutsideTransaction to release connections obtained via "
                    + "getConnectionOutsideTransaction");
        releaseConnection(con, false);
    }

    /**
     * Releases a database connection obtained via {@link #getConnectionOutsideTransaction()}.  For
     * use in tricky cases involving sub-component calls within transactions.
     * @param con The connection
     * @throws IllegalArgumentException if not passed a valid connection obtained via {@link #getConnectionOutsideTransaction}
     */
    public void releaseConnectionOutsideTransaction(Connection con)
    throws RuntimeException
    {
        // A null or ordinary connection is rejected, except under the unit-test flag, where the
        // call does nothing.
        if (con != null && con instanceof NewNestedTxConnection)
            releaseConnection(con, true);
        else if (!BbDatabase.INSIDE_TX_UNIT_TEST)
            throw new IllegalArgumentException("Can only release connections obtained via getConnectionOutsideTransaction with this method");
    }

    /**
     * Releases a database connection.
     *
     * @param con The database connection.
     * @param ignoreTransaction If <code>false</code>, the connection is only released if a
     * {@link #pinConnection()} or {@link #performTransaction(DatabaseTransaction)} method call
     * was not executed in the current thread.
     */
    private void releaseConnection(Connection con, boolean ignoreTransaction)
    {
        ConnectionState state = CONNECTION_STATE.get();

        if (!ignoreTransaction)
        {
            Connection txCon = state.getTxConnection(getDescriptor().getDbName());
            // Release is a no-op when con is the open transaction connection, or when any
            // connection is pinned for this key. In the second case even an unrelated connection
            // is kept out of the pool.
            if (((txCon != null) && (txCon.equals(con))) ||
                (state.getConnectionFlag(getDescriptor().getDbName()) && (state.getConnection(getDescriptor().getDbName()) != null)))
            {
                return;
            }
        }

        if (con != null)
        {
            // Restore auto-commit before the connection goes back to the pool.
            try
            {
                // Auto-commit is restored before pooling. A failure is ignored so the connection
                // is still returned.
                if (!con.getAutoCommit())
                    con.setAutoCommit(true);
            }
            catch (SQLException e)
            {
            }

            Context ctx = getContext();
            // This is balanced against the increment in getNewConnection. A negative result means
            // more releases than gets on this context.
            int refCount = decrementReferenceCount(ctx);

            if (_traceNestedConnections && (refCount < 0))
            {
                _log.logWarning("Unbalanced call to releaseConnection().", new Throwable());
            }

            if (_traceConnectionCount)
            {
                decrementConnectionCount();
            }

            returnConnectionToPool(con);
        }
    }

    /**
     * Returns the connection to the pool of the current thread priority.  The supplied
     * connection in this method may be a nested transactional connection.  If it is the
     * thread's pinned connection, it is unpinned first.
     *
     * @param con The connection to release back to the pool.
     */
    private void returnConnectionToPool(Connection con)
    {
        ConnectionState state = CONNECTION_STATE.get();

        // undo the effects of pinConnection()...
        Connection pinned = state.getConnection(getDescriptor().getDbName());
        // Returning the pinned connection also unpins it, so the thread does not keep using a
        // connection that is back in the pool.
        if (pinned != null && pinned.equals(con))
        {
            state.purgeConnection(getDescriptor().getDbName());
        }

        Connection innermostCon = unwrapPoolConnection(con);
        state.getOpenConnectionHolder().remove(innermostCon);
        if (null != CONNECTION_OPENERS)
        {
            CONNECTION_OPENERS.remove(innermostCon);
        }

        // The connection goes back to the pool for the thread's priority at release time, not the
        // priority it was obtained at. The priority set on the thread therefore has to be the same
        // between getting and releasing a connection. setThreadPriority refuses a change only
        // while a transaction connection is open.
        getPool(getThreadPriority())._pool.releaseConnection(con);
    }

    /**
     * Checks if the supplied exception was caused from a connection.  If the connection is
     * invalid, then reset the connection.
     *
     * @param con The connection where the exception is thrown from.
     * @param e The SQL exception.
     */
    public void checkExceptionAndRecover(Connection con, SQLException e)
    {
        // The database type of the default instance decides whether an exception means the
        // connection is dead, whatever database this manager serves.
        DbType type = BbDatabase.getDefaultInstance().getType();

        // check to see if it could be a connection error.  if so, reset the connection
        if (type.getSQLExceptions().connectionInvalidForException(e))
        {
            if (null != con)
            {
                LogServiceFactory.getInstance().logWarning(
                        "Discarding invalid connection due to " + e.getClass().getCanonicalName() +
                        ": " + e.getMessage() + " (state: " + e.getSQLState() + ", error: " + e.getErrorCode() + ")");
                // The connection is discarded so the pool will not hand it out again. Resetting
                // afterwards drops the thread's pinned reference to it.
                discardConnection(con);
            }

            resetConnection();
        }
    }

    /**
     * Returns the datasource descriptor (includes database driver settings and JDBC url).
     *
     * @return The datasource descriptor.
     */
    public DataStoreDescriptor getDescriptor()
    {
        return _config;
    }

    /**
     * Helper method to increment reference count onto a context.
     *
     * @param ctx The context to increment reference count.
     * @return The incremented reference count, or 0 if <code>ctx</code> is null.
     */
    private int incrementReferenceCount(Context ctx)
    {
        if (null == ctx)
        {
            return 0;
        }

        // Nesting depth is kept as a context attribute. The first get on a context gives 1, and a
        // second get before a release gives 2, which is reported as nested when tracing is on.
        Integer refCount = (Integer) ctx.getAttribute("connection-ref-count");
        if (null == refCount)
        {
            refCount = 1;
        }
        else
        {
            refCount = refCount + 1;
        }

        ctx.setAttribute("connection-ref-count", refCount);
        return refCount;
    }

    /**
     * Helper method to decrement reference count off of a context.
     *
     * @param ctx The context to decrement reference count.
     * @return The decremented reference count, or 0 if <code>ctx</code> is null.
     */
    private int decrementReferenceCount(Context ctx)
    {
        if (null == ctx)
        {
            return 0;
        }

        Integer refCount = (Integer) ctx.getAttribute("connection-ref-count");
        if (null == refCount)
        {
            // A release with no earlier get on this context gives -1, which tracing reports as
            // unbalanced.
            refCount = -1;
        }
        else
        {
            refCount = refCount - 1;
        }

        ctx.setAttribute("connection-ref-count", refCount);
        return refCount;
    }

    /**
     * Helper method to increment the connection count.
     *
     * @return The current connection count.
     */
    private synchronized static int incrementConnectionCount()
    {
        // This is a post-increment, so it returns the count before the increment; the same holds
        // for the decrement below.
        return _connectionCount++;
    }

    /**
     * Helper method to decrement the connection count.
     *
     * @return The current connection count.
     */
    private synchronized static int decrementConnectionCount()
    {
        return _connectionCount--;
    }

    /**
     * Returns the current connection count.
     *
     * @return The current connection count.
     */
    public int getConnectionCount()
    {
        // This reads the counter without the class lock that guards the updates.
        return _connectionCount;
    }

    /**
     * Gets the Context instance using the ContextManager.  If the ContextManager has not been
     * initialized or if a context has not been established on the thread, null will be returned.
     *
     * @return The current context on the thread or null.
     */
    private Context getContext()
    {
        Context ctx = null;
        try
        {
            // Any failure to get a context counts as having no context, which turns reference
            // counting into a no-op.
            ctx = _cxMgr.getContext();
        }
        catch (Exception e)
        {
            // No exception handling required
        }

        return ctx;
    }

    /**
     * Returns the default instance of this class.
     * @return The default instance of this class.
     */
    public static ConnectionManager getDefaultInstance()
    {
        return BbDatabase.getDefaultInstance().getConnectionManager();
    }

    /**
     * Returns a default database connection.
     *
     * @return The default database connection.
     * @throws ConnectionNotAvailableException If the database connection is not available.
     */
    public static Connection getDefaultConnection()
    throws ConnectionNotAvailableException
    {
        return getDefaultInstance().getConnection();
    }

    /**
     * Releases a default database connection.
     *
     * @param con The default database connection.
     */
    public static void releaseDefaultConnection(Connection con)
    {
        getDefaultInstance().releaseConnection(con);
    }

    /**
     * Returns a database connection for administration purposes.
     *
     * @return The administration database connection.
     * @throws ConnectionNotAvailableException If the database connection is not available for
     * the specified database instance name.
     */
    public static Connection getAdministrationConnection()
    throws ConnectionNotAvailableException
    {
        return BbDatabase.getInstance(BbDatabase.getAdminInstanceName()).getConnectionManager().getConnection();
    }

    public static Connection getNativeConnection(Connection con)
    {
        if (con == null)
        {
            return null;
        }
        // The innermost delegate may itself be another delegating wrapper, so unwrapping continues
        // until a non-delegating connection is reached.
        if (con instanceof DelegatingConnection)
            return getNativeConnection(((DelegatingConnection<?>)con).getInnermostDelegate());
        return con;
    }

    /**
     * Releases an administration database connection.
     *
     * @param con The administration database connection.
     */
    public static void releaseAdministrationConnection(Connection con)
    {
        BbDatabase.getInstance(BbDatabase.getAdminInstanceName()).getConnectionManager().releaseConnection(con);
    }

    /**
     * Sets whether to trace when {@link #getConnection()} calls are
     * nested. Default is <code>false</code>, but can be enabled for debugging
     * purposes.
     *
     * @param traceNestedConnections Pass <code>true</code> to enable tracing;
     * pass <code>false</code> to disable (default).
     */
    public static void setTraceNestedConnections(boolean traceNestedConnections)
    {
        _traceNestedConnections = traceNestedConnections;
    }

    /**
     * Sets whether to count the number of released connections.
     *
     * @param traceConnectionCount Pass <code>true</code> to force counting;
     * pass <code>false</code> to ignore (default).
     */
    public static void setTraceConnectionCount(boolean traceConnectionCount)
    {
        _traceConnectionCount = traceConnectionCount;
    }

    /**
     * Sets whether to keep the callstack of connections until it is closed, so
     * that it can be shown in the log if the connection is not closed by
     * the end of the thread.  It will store a <code>HashMap</code> with all
     * the opened connections as keys and their opening stack traces as values.
     *
     * @param traceConnectionOpeners Pass <code>true</code> to force tracing;
     * pass <code>false</code> to ignore (default).
     */
    public static void setTraceConnectionOpeners(boolean traceConnectionOpeners)
    {
        if (traceConnectionOpeners)
        {
            // Turning tracing on replaces the map, so openers recorded earlier are lost. Turning
            // it off stops both recording and removal.
            CONNECTION_OPENERS = Collections.synchronizedMap(new HashMap<Connection, Exception>());
        }
        else
        {
            CONNECTION_OPENERS = null;
        }
    }

    /**
     * Closes all unreleased pinned connections for the current thread.
     *
     * @return <code>true</code> if any connections were closed.
     */
    public boolean cleanPinnedConnections()
    {
        return cleanPinnedConnections(false);
    }

    /**
     * Closes all unreleased pinned connections for the current thread.
     *
     * @param logOpener If <code>true</code>, the creator of the connection
     * will be logged if connection opener tracing is on.
     * @return <code>true</code> if any connections were closed.
     */
    public boolean cleanPinnedConnections(boolean logOpener)
    {
        boolean neededCleanup = false;

        ConnectionState state = CONNECTION_STATE.get();

        Connection con = state.getConnection(getDescriptor().getDbName());
        if (null != con)
        {
            try
            {
                // A TxConnection always reports auto-commit false, so a pinned wrapper always
                // enters this branch when it is not closed.
                if (!con.isClosed() && !con.getAutoCommit())
                {
                    if (con instanceof TxConnection)
                    {
                        LogServiceFactory.getInstance().logError("Cleaning a pinned TxConnection.  " + "Indicates a logic flaw that we could get here " +
                            "in this state (rolling back the transaction before returning to the pool)", new Exception());
                        // The wrapper's commit does nothing, so rolling back the inner connection
                        // is what actually ends the unfinished transaction. The commit that
                        // follows is a no-op for the wrapper.
                        Connection realCon = ((TxConnection)con).getInnermostDelegate();
                        realCon.rollback();
                    }
                    con.commit();
                    con.setAutoCommit(true);
                }
            }
            catch (SQLException sqe)
            {
                LogServiceFactory.getInstance().logError("Failed restoring connection state", sqe);
            }
            // The pinned state is purged before returning, so returnConnectionToPool does not see
            // a pinned match.
            state.purgeConnection(getDescriptor().getDbName());
            cleanSingleConnection(con, logOpener);
            neededCleanup = true;
        }

        // Any transaction connection entry is dropped even when nothing was pinned, but the
        // recorded throwable is kept.
        state.removeTxConnection(getDescriptor().getDbName());
        
        return neededCleanup;
    }

    /**
     * Closes all unreleased non-pinned connections for the current thread.
     *
     * @return <code>true</code> if any connections were closed.
     */
    public boolean cleanUnreleasedConnections()
    {
        boolean neededCleanup = false;
        OpenConnectionHolder openCons = CONNECTION_STATE.get().getOpenConnectionHolder();

        // A copy is iterated because returning each connection removes it from the live set while
        // the loop is running.
        List<Connection> unreleasedConnections = new ArrayList<Connection>(openCons.getOutstandingConnections());
        for (Connection con : unreleasedConnections)
        {
            cleanSingleConnection(con, true);
            neededCleanup = true;
        }

        return neededCleanup;
    }

    /**
     * Gets the number of open connections, since the creation of this holder
     * or since the last time this counter was cleared. Only includes
     * connections that were not pinned to the current thread.
     * Also clears it.
     *
     * @return The number of opened connections.
     */
    public long getAndResetOpenedConnectionCount()
    {
        OpenConnectionHolder openCons = CONNECTION_STATE.get().getOpenConnectionHolder();
        long result = openCons.getAndResetOpenedCount();
        return result;
    }

    /**
     * Checks if there is a transaction in progress on the thread's connection, and waits
     * for it to be committed or rolled back at most the provided number of seconds.
     * Afterwards the thread's connection state and pending cache refreshes are cleared.
     *
     * @param seconds Maximum time to wait in seconds.
     */
    public void waitForCommitAndClearInheritedThreadLocals(int seconds)
    {
        ConnectionState state = CONNECTION_STATE.get();

        Connection con = state.getConnection(getDescriptor().getDbName());
        if (con == null || seconds <= 0)
        {
            // Finish fast. If there's no connection at all, or we don't have the time to wait.
        }
        else
        {
            int i = 0;
            try
            {
                // This polls once a second while the connection is open and not auto-committing.
                // For example, with seconds = 3 it sleeps at most three times, about 3 seconds,
                // before giving up.
                while (i++ < seconds && !con.isClosed() && !con.getAutoCommit())
                {
                    Thread.sleep(1000);
                }
            }
            catch (SQLException e)
            {
                // We should exit here.
            }
            catch (Throwable th)
            {
                ExceptionUtil.checkForThreadDeath(th);

                // The interrupt flag is set again, so callers still see that the wait was
                // interrupted.
                if (th instanceof InterruptedException)
                {
                    Thread.currentThread().interrupt();
                }
            }
        }

        // The thread's state and pending refreshes are cleared whether or not the transaction
        // finished, so the thread can be reused without inheriting them.
        state.purgeState(getDescriptor().getDbName());
        PENDING_CACHE_REFRESHES.remove();
    }

    /**
     * Closes a single connection for the current thread.
     *
     * @param con The connection.
     * @param logOpener If <code>true</code>, the creator of the connection
     * will be logged if connection opener tracing is on.
     */
    private void cleanSingleConnection(Connection con, boolean logOpener)
    {
        if ((null != CONNECTION_OPENERS) && logOpener)
        {
            Connection innermostCon = unwrapPoolConnection(con);
            Exception opener = CONNECTION_OPENERS.get(innermostCon);
            if (opener == null && con instanceof SafetyNetConnection)
            {
                opener = ((SafetyNetConnection) con).getCreationCallstackHolder();
            }
            LogServiceFactory.getInstance().logError("Automatically closing connection that was opened by:", opener);
        }
        try
        {
            // Failures are logged and not rethrown, so one bad connection does not stop the
            // cleanup of the others.
            returnConnectionToPool(con);
        }
        catch (Exception e)
        {
            LogServiceFactory.getInstance().logError("Failed to close connection", e);
        }
    }

    /**
     * Returns the pool connection that <code>con</code> wraps.
     */
    private static Connection unwrapPoolConnection(Connection con)
    {
        return SafetyNetConnection.unwrap(con);
    }

    private static class PendingCacheRefresh
    {
        private String _listener;
        private String _token;
        private BbPersistenceManager _persistenceManager;

        PendingCacheRefresh(BbPersistenceManager persistenceManager, String listener, String token)
        {
            _persistenceManager = persistenceManager;
            _listener = listener;
            _token = token;
        }

        @Override
        public String toString()
        {
            return _listener + ":" + _token;
        }

        @Override
        public int hashCode()
        {
            // Only the listener and token take part in equality. Two refreshes for the same
            // listener and token are merged even when they come from different persistence
            // managers.
            final int prime = 31;
            int result = 1;
            result = prime * result + ((_listener == null) ? 0 : _listener.hashCode());
            result = prime * result + ((_token == null) ? 0 : _token.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (!(obj instanceof PendingCacheRefresh))
                return false;
            PendingCacheRefresh other = (PendingCacheRefresh)obj;
            if (_listener == null)
            {
                if (other._listener != null)
                    return false;
            }
            else if (!_listener.equals(other._listener))
                return false;
            if (_token == null)
            {
                if (other._token != null)
                    return false;
            }
            else if (!_token.equals(other._token))
                return false;
            return true;
        }
    }

    private void registerPendingCacheRefreshEx(
        BbPersistenceManager persistenceManager, String listener, String token)
    {
        // If a transaction is in progress...
        DatabaseContainer dc = (DatabaseContainer)persistenceManager.getContainer();
        // The transaction check uses the database of the persistence manager's container, not this
        // manager's descriptor. A refresh registered outside a transaction is not recorded here at
        // all, and no notification is sent from here.
        Connection con = CONNECTION_STATE.get().getTxConnection(dc.getBbDatabase().getDescriptor().getDbName());
        if (con != null)
        {
            PendingCacheRefresh pendingRefresh = new PendingCacheRefresh(persistenceManager, listener, token);
            // Keep track of pending cache refreshes
            Set<PendingCacheRefresh> pendingRefreshes = PENDING_CACHE_REFRESHES.get();
            if (pendingRefreshes == null)
            {
                pendingRefreshes = new HashSet<PendingCacheRefresh>();
                // The set is created lazily, so a null value means there is nothing pending.
                PENDING_CACHE_REFRESHES.set(pendingRefreshes);
            }

            pendingRefreshes.add(pendingRefresh);
        }
    }
    /**
     * Registers a cache update.  If the update is called from within a transaction,
     * it is recorded and the notification is sent once the transaction ends.
     *
     * @param persistenceManager The persistence manager whose listener is notified.
     * @param listener The name of the listener.
     * @param token The name of the token.
     */
    public static void registerPendingCacheRefresh(
        BbPersistenceManager persistenceManager, String listener, String token)
    {
        DatabaseContainer dc = (DatabaseContainer)persistenceManager.getContainer();
        dc.getBbDatabase().getConnectionManager().
            registerPendingCacheRefreshEx(persistenceManager, listener, token);
    }

    private void sendPendingCacheRefreshes()
    {
        Set<PendingCacheRefresh> pendingRefreshes = PENDING_CACHE_REFRESHES.get();
        if (pendingRefreshes != null)
        {
            for (PendingCacheRefresh pendingRefresh : pendingRefreshes)
            {
                try
                {
                    pendingRefresh._persistenceManager.notifyListener(
                        pendingRefresh._listener, pendingRefresh._token);
                }
                catch (PersistenceException e)
                {
                    String msg = String.format("Failed to notify cache listener for %s: %s",
                        pendingRefresh._listener, pendingRefresh._token);
                    // A failed notification is logged and the remaining listeners are still
                    // notified.
                    _log.logError(msg, e);
                }
            }
            // The set is cleared after sending, so a later flush on this thread does not repeat
            // the notifications.
            PENDING_CACHE_REFRESHES.set(null);
        }
    }

    private static Connection createTxConnection(Connection con)
    {
        // An existing wrapper is reused rather than wrapped again, so nesting depth never adds
        // layers.
        if (con instanceof TxConnection)
            return con;
        return new TxConnection(con);
    }

    /**
     * This wraps a connection owned by an outer transaction. Commit, auto-commit changes and close
     * are swallowed, so inner code cannot end or release the outer transaction. Rollback is passed
     * through to the wrapped connection.
     */
    private static class TxConnection extends DelegatingConnection<Connection>
    {
        public TxConnection(Connection con)
        {
            super(con);
        }

        @Override
        public void commit()
        {
            // a nop
        }

        @Override
        public boolean getAutoCommit()
        {
            return false;
        }

        @Override
        public void setAutoCommit(boolean autoCommit)
        {
            // a nop
        }

        @Override
        public void close()
        throws SQLException
        {
            // Nothing
        }
    }

    /**
     * This is a marker type only; it identifies connections obtained through
     * getConnectionOutsideTransaction.
     */
    private static class NewNestedTxConnection extends DelegatingConnection<Connection>
    {
        public NewNestedTxConnection(Connection con)
        {
            super(con);
        }
    }

    /**
     * Gets the priority for the current thread for establishing connections to the database.
     *
     * If the feature is not enabled then it will always return "STANDARD" regardless
     * of what was requested via {@link #setThreadPriority}.
     *
     * Requesting this value will _not_ result in any current pinned connection for this thread and
     * database key to be discarded.
     *
     * @return The appropriate priority for the current thread under this database key.
     */
    public Priority getThreadPriority()
    {
        ConnectionState state = CONNECTION_STATE.get();
        Priority currentPriority = state.getCurrentPriority(getDescriptor().getDbName());

        // If no priority has been set for this key, the thread uses STANDARD.
        return ((currentPriority == null) ? Priority.STANDARD : currentPriority);
    }

    private void initPool(Priority priority)
    throws InitializationException
    {
        _log.logDebug("Initializing connection pool at priority: [" +
                      ((_prioritizationEnabled) ? priority : "N/A") + "]");

        getPool(priority)._pool.init();
        // The pool is flagged as initialised only after init succeeds, so a failed init is tried
        // again on the next request.
        getPool(priority)._initialized = true;
    }

    private void initConnection(Priority priority, DataStoreDescriptor config)
    throws Exception
    {
        if (config.getDriver() != null)
        {
            // Getting driver handle
            try
            {
                // The driver is registered again for each priority pool that is set up.
                Driver driver = (Driver) Class.forName(config.getDriver()).newInstance();
                DriverManager.registerDriver(driver);
            }
            catch (Exception e)
            {
                _log.logError("Error registering driver", e);
                throw new Exception("Error registering driver", e);
            }
        }

        // Start connection pool
        @SuppressWarnings("unchecked")
        Class<ConnectionPoolImpl> poolClass = (Class<ConnectionPoolImpl>) Class.forName(config.getPoolClassName());

        // Connection pool constructors...
        Constructor<ConnectionPoolImpl> poolConst = poolClass.getConstructor(DataStoreDescriptor.class, Priority.class);

        // Pools get null instead of a priority when prioritization is off, so the configuration
        // alone decides how they behave.
        ConnectionPoolImpl pool = poolConst.newInstance(config, _prioritizationEnabled ? priority : null);
        // This uses find, not matches, so a key that merely contains "-template" anywhere matches
        // VI_TEMPLATE. Such keys are never wrapped with monitoring.
        if (!TEMPLATE_MATCHER.matcher(config.getKey()).find())
        {
            String dbInstance = config.getDbInstance();
            String dbName = config.getDbName();

            // The low priority pool is monitored under its own name, separate from the standard pool.
            if(priority == Priority.LOW)
            {
                // The suffix keeps low-priority pool metrics apart from the standard pool's
                // metrics for the same database.
                dbName = dbName + "_lowPriority";
            }

            ConnectionMonitorImpl monitor = new ConnectionMonitorImpl(0, pool.getMinPoolSize(), pool.getMaxPoolSize(),
                    config.getDbHost(), dbInstance, dbName, config.getDbUser());
            pool = MonitoringConnectionPool.wrapPool(pool, monitor, priority);
        }
        // The safety-net wrapper is always outermost, on top of the monitoring wrapper when there
        // is one.
        pool = SafetyNetConnectionPool.wrapPool(pool);
        ConnectionPoolBolus bolus = new ConnectionPoolBolus(pool, false);
        // The pool is registered before initialisation, so a lazily initialised virtual-template
        // pool can be found by getNewConnection.
        _connectionPools.put(priority, bolus);

        if (!config.isVirtualTemplate())
        {
            try
            {
                // Only pools that are not virtual templates are started eagerly; an init failure
                // here fails the whole constructor.
                initPool(priority);
            }
            catch (Exception e)
            {
                _log.logError("Error initializing connection pool", e);
                throw new Exception("Error initializing connection pool", e);
            }
        }
    }

    private static class ConnectionPoolBolus
    {
        public ConnectionPoolImpl _pool;
        public boolean _initialized;

        public ConnectionPoolBolus(ConnectionPoolImpl pool, boolean initialized)
        {
            _pool = pool;
            _initialized = initialized;
        }
    }
}
