/*
 * Hands out JDBC connections straight from one driver instance, created from the class name at
 * construction. Every getConnection call goes to that driver with the fixed URL and properties,
 * with no pooling, and switches the connection to auto-commit. Requests that pass a username and
 * password are refused. The log writer and login timeout are only stored here and read back by
 * their getters.
 */
package blackboard.db.schema.impl;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * A DataSource that connects directly to a JDBC driver.
 *
 */
public class DirectDataSource implements DataSource
{
    private Driver _jdbcDriver = null;
    private final String _url;
    private final Properties _properties;
    private PrintWriter _logWriter;
    private int _loginTimeout = 0;

    public DirectDataSource(final String driver, final String url, final Properties properties)
        throws InstantiationException, IllegalAccessException, ClassNotFoundException
    {
        // A missing class or an inaccessible no-arg constructor surfaces as one of the declared
        // checked exceptions.
        this._jdbcDriver = (Driver) Class.forName(driver).newInstance();
        this._url = url;
        this._properties = properties;
    }

    @Override
    public Connection getConnection() throws SQLException
    {
        final Connection con = _jdbcDriver.connect(_url, _properties);
        // Forces auto-commit, whatever the driver's default, so each statement commits at once.
        con.setAutoCommit(true);
        return con;
    }

    @Override
    public Connection getConnection(final String username, final String password) throws SQLException
    {
        // Credentials come only from the properties given at construction, so per-call credentials
        // are refused.
        throw new SQLException("This datasource is container managed.");
    }

    @Override
    public PrintWriter getLogWriter()
    {
        return _logWriter;
    }

    @Override
    public void setLogWriter(final PrintWriter out)
    {
        _logWriter = out;
    }

    @Override
    public void setLoginTimeout(final int seconds)
    {
        // Kept only for getLoginTimeout; getConnection does not apply it.
        _loginTimeout = seconds;

    }

    @Override
    public int getLoginTimeout()
    {
        return _loginTimeout;
    }

    @Override
    public boolean isWrapperFor(final Class<?> iface) throws SQLException
    {
        // No wrapped interfaces are reported, and unwrap returns null for any type.
        return false;
    }

    @Override
    public <T> T unwrap(final Class<T> iface) throws SQLException
    {
        return null;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        // Uses the driver's own logger, so the driver may throw SQLFeatureNotSupportedException
        // here.
        return _jdbcDriver.getParentLogger();
    }
}
