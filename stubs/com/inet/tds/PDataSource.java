// Stand-in for the i-net SQL Server pooled data source (com.inet.tds, not on Maven Central). Only the members that
// InetConnectionPoolImpl calls: it keeps the settings, and asking it for a connection fails.
package com.inet.tds;

import java.io.PrintWriter;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

/**
 * Stores the settings without connecting: unlike a driver's pooled data source,
 * getPooledConnection always throws SQLException, so no connection is ever opened.
 */
public class PDataSource implements ConnectionPoolDataSource
{
  private final Properties _props = new Properties();
  private String _instanceName;
  private int _port;
  private boolean _failover;
  private int _loginTimeout;

  public void setServerName( String v ) { _props.setProperty( "serverName", v ); }
  public void setDatabaseName( String v ) { _props.setProperty( "databaseName", v ); }
  public void setUser( String v ) { _props.setProperty( "user", v ); }
  public void setPassword( String v ) { _props.setProperty( "password", v ); }
  public void setDescription( String v ) { _props.setProperty( "description", v ); }
  public void setAppname( String v ) { _props.setProperty( "appname", v ); }
  public void setProperty( String key, String value ) { _props.setProperty( key, value ); }
  public void setInitialPoolSize( int v ) { _props.setProperty( "initialPoolSize", String.valueOf( v ) ); }
  public void setMinPoolSize( int v ) { _props.setProperty( "minPoolSize", String.valueOf( v ) ); }
  public void setMaxPoolSize( int v ) { _props.setProperty( "maxPoolSize", String.valueOf( v ) ); }
  public void setInstanceName( String v ) { _instanceName = v; }
  public String getInstanceName() { return _instanceName; }
  public void setPortNumber( int v ) { _port = v; }
  public int getPort() { return _port; }
  public void setFailover( boolean v ) { _failover = v; }
  public boolean getFailover() { return _failover; }
  public void setFailoverServerName( String v ) { _props.setProperty( "failoverServerName", v ); }
  public void setFailoverInstanceName( String v ) { _props.setProperty( "failoverInstanceName", v ); }
  public void setFailoverPort( int v ) { _props.setProperty( "failoverPort", String.valueOf( v ) ); }

  public PooledConnection getPooledConnection() throws SQLException
  {
    throw new SQLException( "The i-net SQL Server driver is not available" );
  }

  /**
   * Ignores user and password, which the javax.sql contract uses for the login, and throws like
   * the no-argument form.
   */
  public PooledConnection getPooledConnection( String user, String password ) throws SQLException
  {
    return getPooledConnection();
  }

  public PrintWriter getLogWriter() { return null; }
  public void setLogWriter( PrintWriter out ) { }
  public void setLoginTimeout( int seconds ) { _loginTimeout = seconds; }
  public int getLoginTimeout() { return _loginTimeout; }
  public Logger getParentLogger() throws SQLFeatureNotSupportedException { throw new SQLFeatureNotSupportedException(); }
}
