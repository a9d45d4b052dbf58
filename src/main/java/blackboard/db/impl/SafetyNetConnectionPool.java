package blackboard.db.impl;

import blackboard.db.ConnectionNotAvailableException;
import blackboard.db.ConnectionPoolImpl;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.log.LogServiceFactory;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Wraps an existing {@link ConnectionPoolImpl} with {@link SafetyNetConnection} objects.
 */
public class SafetyNetConnectionPool extends DelegatingConnectionPool
{

    protected static final String ENABLED = "bbconfig.database.safetynet.enable";
    protected static final String LOG_ENABLED = "bbconfig.database.safetynet.log.enable";
    protected static final String AUTO_COMMIT = "bbconfig.database.safetynet.autocommit";
    protected static final String RESET_CONNECTION = "bbconfig.database.safetynet.reset.connection";

    /**
     * These three settings are read once, when each pool instance is created. isEnabled is checked
     * on every wrapPool call instead.
     */
    protected final boolean _logWarnings = getConfigValue(LOG_ENABLED, true);
    protected final boolean _autoCommit = getConfigValue(AUTO_COMMIT, false);
    protected final boolean _resetConnection = getConfigValue(RESET_CONNECTION, false);

    /**
     * Wrap a connection pool if the safety net is enabled.
     *
     * @param delegate the connection pool to be wrapped
     * @return the connection pool decorator that wraps connections returned by the specified connection pool, or the
     *         delegate pool if the safety net is disabled
     */
    public static ConnectionPoolImpl wrapPool( ConnectionPoolImpl delegate )
    {
        try {
            // This prevents a second layer of wrapping when the pool is already a safety net pool.
            if (delegate.isWrapperFor(SafetyNetConnectionPool.class)) {
                // already wrapped
                return delegate;
            }

            if (!isEnabled()) {
                return delegate;
            }

            return new SafetyNetConnectionPool(delegate);
        } catch (Exception e) {
            LogServiceFactory.getInstance().logError("Failed to wrap pool", e);
            return delegate;
        }
    }

    protected SafetyNetConnectionPool( ConnectionPoolImpl delegate )
    {
        super(delegate);
    }

    @Override
    public Connection getConnection() throws ConnectionNotAvailableException
    {
        Connection con = super.getConnection();

        try {
            return new SafetyNetConnection(con, _logWarnings, _autoCommit, _resetConnection);
        } catch (SQLException e ) {
            // The raw connection goes back to the pool when the constructor's reset fails, so it
            // is not leaked.
            releaseConnection(con);
            throw new ConnectionNotAvailableException("Failed to initialize connection", e);
        }
    }

    /**
     * Based on configuration file settings, determine whether the safety net is enabled for connections. If the safety
     * net is enabled then data sources created from this class will return {@link SafetyNetConnection} objects from calls to
     * {@link #getConnection()}. If the safety net is not enabled then the return values of calls to {@link #getConnection()}
     * will not be wrapped.
     *
     * @return true if the safety net is enabled
     */
    protected static boolean isEnabled()
    {
        return getConfigValue(ENABLED, true);
    }

    /**
     * Get a boolean config value.
     *
     * @param key the name of the configuration setting
     * @param defaultValue the default value
     * @return the configuration value, or the default value if a value was not explicitly set
     */
    private static boolean getConfigValue( String key, boolean defaultValue )
    {
        // NOTE: values are read on each call rather than cached.
        ConfigurationService config = ConfigurationServiceFactory.getInstance();
        String defaultStr = Boolean.toString(defaultValue);
        // Boolean.parseBoolean treats anything other than a case-insensitive "true" as false, so a
        // mistyped value disables the setting.
        return Boolean.parseBoolean(config.getBbProperty(key, defaultStr));
    }

}
