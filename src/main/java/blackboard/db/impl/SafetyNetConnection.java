package blackboard.db.impl;

import blackboard.platform.log.Log;
import blackboard.platform.log.LogServiceFactory;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.dbcp2.DelegatingConnection;

/**
 * A connection decorator that automates commit/rollback and detects common mistakes made when working with database
 * connections. If data source is created by {@link SafetyNetConnectionPool} then connections will automatically be
 * wrapped with this class to allow bugs to be detected early by logging warnings.
 * <p>
 * When {@link #close()} is called with pending changes, they are committed or rolled back depending on the
 * {@code autoCommitPendingChanges} constructor parameter, and any changed autocommit, read-only or transaction
 * isolation settings are reset.
 */
public class SafetyNetConnection extends DelegatingConnection<Connection>
{

    private final Log _warningLog;
    private final boolean _autoCommitPendingChanges;
    /**
     * Starts true because pooled connections are assumed to be in autocommit mode;
     * setHasPendingCommit only marks pending work while this is false.
     */
    private boolean _autoCommit = true;
    private boolean _autoCommitTouched; // true if the autocommit mode has ever been changed
    /**
     * Null means the isolation level has never been changed. Only the first change records the
     * level, so later changes, including the reset in close, keep that first value.
     */
    private Integer _originalTransactionIsolation;
    private boolean _hasPendingCommit; // true if the user set autoCommit to false and changes are pending
    private boolean _readOnlyTouched;
    private boolean _unitTestTxWrapped;
    private String _lastSchemaPathSql;
    private Exception _creationCallstackHolder;

    /**
     * @param delegate the underlying connection
     * @param logWarnings if true then warning logs will be emitted
     * @param autoCommitPendingChanges if changes are pending when the connection is closed and autocommit was
     *            invoked with false then this flag determines whether to commit or rollback. This is only used if
     *            autocommit was invoked false because autocommit was assumed to be true before it was invoked
     * @param resetConnection if true then the connection will be reset and changes flushed. sets connection to autocommit and default tx level
     */
    public SafetyNetConnection(Connection delegate, boolean logWarnings, boolean autoCommitPendingChanges,
                                boolean resetConnection) throws SQLException {
        super(delegate);
        _autoCommitPendingChanges = autoCommitPendingChanges;
        _warningLog = (logWarnings ? LogServiceFactory.getInstance() : null);
        // Rollback must come before setAutoCommit(true), because JDBC commits an open transaction
        // when autocommit is switched on. These calls go to the delegate directly, so the tracking
        // flags stay untouched.
        if (resetConnection) {
            // ensure it's in a consistent state before using
            delegate.rollback();
            delegate.setAutoCommit(true);
            delegate.setReadOnly(false);
            delegate.setTransactionIsolation(TRANSACTION_READ_COMMITTED);
        }
    }

    public void setCreationCallstackHolder(Exception callstackHolder) {
        _creationCallstackHolder = callstackHolder;
    }

    public Exception getCreationCallstackHolder() {
        return _creationCallstackHolder;
    }

    /**
     * Obtain the {@link SafetyNetConnection} instance for a connection, if supported.
     *
     * @param con the connection
     * @return the {@link SafetyNetConnection} instance associated with this connection, or null
     */
    public static SafetyNetConnection unwrap(Connection con)
    {
        try {
            // Any failure, including a connection that does not wrap this class, yields null
            // instead of an exception.
            return con.unwrap(SafetyNetConnection.class);
        } catch (Exception e) {
            if (SafetyNetConnectionPool.isEnabled()) {
                LogServiceFactory.getInstance().logDebug("Couldn't unwrap connection", e);
            }
            return null;
        }
    }

    @Override
    public void setAutoCommit( boolean autoCommit ) throws SQLException
    {
        // The flags are updated before the delegate call, so they hold the requested mode even if
        // that call throws.
        _autoCommit = autoCommit;
        _autoCommitTouched = true;
        super.setAutoCommit(autoCommit);
        // JDBC commits the current transaction when autocommit is switched on, so nothing is left
        // pending.
        if (autoCommit) {
            // this forces all pending changes to be committed
            _hasPendingCommit = false;
        }
    }

    @Override
    public void setTransactionIsolation( int level ) throws SQLException
    {
        // The current level is read before the change so close can restore it.
        if (null == _originalTransactionIsolation) {
            _originalTransactionIsolation = getTransactionIsolation();
        }
        super.setTransactionIsolation(level);
    }

    @Override
    public void setReadOnly( boolean readOnly ) throws SQLException
    {
        _readOnlyTouched = true;
        super.setReadOnly(readOnly);
    }

    public void setUnitTestTxWrapped()
    {
        this._unitTestTxWrapped = true;
    }

    @Override
    public void close() throws SQLException
    {
        boolean wasClosed = false;
        try {
            wasClosed = isClosed();
            if (wasClosed) {
                // already closed
                return;
            }

            // With the unit test flag set, no commit is attempted. The rollback below still runs
            // if autocommit is off.
            if (_autoCommitTouched && _hasPendingCommit && !this._unitTestTxWrapped) {
                String msg = _autoCommitPendingChanges ? "Automatically committing." : "Automatically rolling back.";
                logWarning("Caller forgot to commit changes. " + msg);
                if (_autoCommitPendingChanges) {
                    try {
                        commit();
                    } catch (Exception e) {
                        LogServiceFactory.getInstance().logError("Automatic commit failed", e);
                        // If this rollback throws a SQLException, the outer catch skips the
                        // remaining resets, but the finally block still closes.
                        rollback();
                    }
                }
            }

            // This also runs after a successful commit. It is harmless then because nothing is
            // pending.
            try {
                // need the rollback for the following cases:
                // - commit failed
                // - rollback failed
                // - caller failed to rollback
                if (_autoCommitTouched && !getAutoCommit()) {
                    rollback();
                }
            } catch (Exception e) {
                LogServiceFactory.getInstance().logError("Automatic rollback failed", e);
            }

            if (_autoCommitTouched && (!getAutoCommit())) {
                logWarning("Caller forgot to re-enable autocommit.");
                // This goes through the override, so _hasPendingCommit is cleared as well.
                setAutoCommit(true);
            }

            if (_readOnlyTouched && isReadOnly()) {
                // reset read-only mode
                logWarning("Caller forgot to reset the read-only flag.");
                setReadOnly(false);
            }

            if ((null != _originalTransactionIsolation) && (getTransactionIsolation() != _originalTransactionIsolation)) {
                // reset transaction level
                logWarning("Caller forgot to reset the transaction isolation level.");
                // _originalTransactionIsolation is already set, so this call does not overwrite
                // the recorded level.
                setTransactionIsolation(_originalTransactionIsolation);
            }
        } catch (SQLException e) {
            // Errors here are non-fatal. We just won't be able to do automatic commit/rollback.
            String msg = "Unexpected failure while preparing connection to be returned to the pool";
            LogServiceFactory.getInstance().logError(msg, e);
            // The finally block still closes the connection. Any resets after the failing step are
            // skipped.
            return;
        } finally {
            super.close();
        }
    }

    private void logWarning( String msg )
    {
        if (null == _warningLog) {
            return;
        }

        // The new exception exists only to capture the caller's stack trace in the log.
        _warningLog.logWarning(msg, new Exception());
    }

    public boolean getHasPendingCommit()
    {
        return _hasPendingCommit;
    }

    /**
     * Called by the statement wrappers before every execute. It only has an effect while
     * autocommit is off.
     */
    public void setHasPendingCommit()
    {
        if (!_autoCommit) {
            // the default is true when used through the pool
            _hasPendingCommit = true;
        }
    }

    @Override
    public void commit() throws SQLException
    {
        // The flag is cleared only once the commit succeeds, so a failed commit still counts as
        // pending.
        super.commit();
        _hasPendingCommit = false;
    }

    @Override
    public void rollback() throws SQLException
    {
        // The flag is cleared before the delegate call, so a failing rollback still clears it.
        _hasPendingCommit = false;
        super.rollback();
    }

    @Override
    public Statement createStatement() throws SQLException
    {
        // Statements are wrapped so that their executes can mark this connection as having pending
        // work.
        return new SafetyNetStatement(this, super.createStatement());
    }

    @Override
    public Statement createStatement( int resultSetType, int resultSetConcurrency ) throws SQLException
    {
        return new SafetyNetStatement(this, super.createStatement(resultSetType, resultSetConcurrency));
    }

    @Override
    public Statement createStatement( int resultSetType, int resultSetConcurrency, int resultSetHoldability )
                    throws SQLException
    {
        return new SafetyNetStatement(this, super.createStatement(resultSetType, resultSetConcurrency,
                        resultSetHoldability));
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException
    {
        return new SafetyNetPreparedStatement(this, super.prepareStatement(sql));
    }

    @Override
    public PreparedStatement prepareStatement( String sql, int resultSetType, int resultSetConcurrency )
                    throws SQLException
    {
        return new SafetyNetPreparedStatement(this, super
                        .prepareStatement(sql, resultSetType, resultSetConcurrency));
    }

    @Override
    public PreparedStatement prepareStatement( String sql, int resultSetType, int resultSetConcurrency,
                                               int resultSetHoldability ) throws SQLException
    {
        return new SafetyNetPreparedStatement(this, super.prepareStatement(sql, resultSetType,
                        resultSetConcurrency, resultSetHoldability));
    }

    @Override
    public PreparedStatement prepareStatement( String sql, int autoGeneratedKeys ) throws SQLException
    {
        return new SafetyNetPreparedStatement(this, super.prepareStatement(sql, autoGeneratedKeys));
    }

    @Override
    public PreparedStatement prepareStatement( String sql, int[] columnIndexes ) throws SQLException
    {
        return new SafetyNetPreparedStatement(this, super.prepareStatement(sql, columnIndexes));
    }

    @Override
    public PreparedStatement prepareStatement( String sql, String[] columnNames ) throws SQLException
    {
        return new SafetyNetPreparedStatement(this, super.prepareStatement(sql, columnNames));
    }

    @Override
    public CallableStatement prepareCall(String sql) throws SQLException
    {
        return new SafetyNetCallableStatement(this, super.prepareCall(sql));
    }

    @Override
    public CallableStatement prepareCall( String sql, int resultSetType, int resultSetConcurrency )
                    throws SQLException
    {
        return new SafetyNetCallableStatement(this, super.prepareCall(sql, resultSetType, resultSetConcurrency));
    }

    @Override
    public CallableStatement prepareCall( String sql, int resultSetType, int resultSetConcurrency,
                                          int resultSetHoldability ) throws SQLException
    {
        return new SafetyNetCallableStatement(this, super.prepareCall(sql, resultSetType, resultSetConcurrency,
                        resultSetHoldability));
    }

    @Override
    public boolean equals( Object obj )
    {
        return super.equals(obj);
    }

    @Override
    public int hashCode()
    {
        return super.hashCode();
    }

    public String getLastSchemaPathSql()
    {
        return _lastSchemaPathSql;
    }

    public void setLastSchemaPathSql( String lastSchemaPathSql )
    {
        this._lastSchemaPathSql = lastSchemaPathSql;
    }
}
