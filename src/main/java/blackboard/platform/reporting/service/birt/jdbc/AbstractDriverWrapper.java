/*
 * Loads a vendor JDBC driver by class name and passes each Driver call on to it. connect is the
 * one call that adds behaviour: it wraps the vendor connection in a dynamic proxy. The proxy
 * rewrites the SQL text given to prepareStatement and prepareCall through TokenMapper.parse, using
 * the connection's metadata, and then forwards the call. Every other connection call goes through
 * unchanged. Subclasses only choose which driver class to load.
 */
package blackboard.platform.reporting.service.birt.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * A JDBC driver for report data sets that wraps a database vendor's driver: the SQL of the
 * statements it prepares is passed through the TokenMapper, so reports written with the canonical
 * names run on that database.
 */
public abstract class AbstractDriverWrapper implements Driver
{
  /**
   * The vendor driver every call is delegated to; it is set once in the constructor.
   */
  private final Driver _driver;

  protected AbstractDriverWrapper(String driverClassName) throws SQLException
  {
    try
    {
      // Creates the driver through its no-argument constructor by reflection. Any failure, such as
      // a missing class or a constructor that throws, becomes a SQLException that keeps the cause.
      _driver = (Driver) Class.forName(driverClassName).getDeclaredConstructor().newInstance();
    }
    catch (Exception e)
    {
      throw new SQLException("Cannot load JDBC driver " + driverClassName, e);
    }
  }

  @Override
  public Connection connect(String url, Properties info) throws SQLException
  {
    final Connection con = _driver.connect(url, info);
    // Under the Driver contract, connect returns null when the driver does not handle this URL, so
    // null is passed back rather than wrapped.
    if (con == null)
    {
      return null;
    }
    // The proxy implements only the Connection interface, so callers cannot cast the result to the
    // vendor's own connection class.
    return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class[] { Connection.class },
                                               new InvocationHandler()
                                               {
                                                 @Override
                                                 public Object invoke(Object proxy, Method method, Object[] args)
                                                   throws Throwable
                                                 {
                                                   String name = method.getName();
                                                   // Only calls whose first argument is a String are
                                                   // rewritten. For example, prepareStatement(sql,
                                                   // keys) gets its sql replaced, while
                                                   // createStatement() passes straight through.
                                                   if (args != null && args.length > 0 && args[0] instanceof String
                                                       && (name.equals("prepareStatement") || name.equals("prepareCall")))
                                                   {
                                                     // The args array is changed in place, so the vendor
                                                     // connection receives the rewritten SQL. Metadata is
                                                     // fetched again on every prepare call.
                                                     args[0] = TokenMapper.parse((String) args[0], con.getMetaData());
                                                   }
                                                   try
                                                   {
                                                     return method.invoke(con, args);
                                                   }
                                                   catch (InvocationTargetException e)
                                                   {
                                                     // Reflection wraps the vendor's exception.
                                                     // Rethrowing the cause lets callers see the original
                                                     // SQLException instead of an
                                                     // InvocationTargetException or an
                                                     // UndeclaredThrowableException.
                                                     throw e.getCause();
                                                   }
                                                 }
                                               });
  }

  @Override
  public boolean acceptsURL(String url) throws SQLException
  {
    // URL acceptance is left wholly to the vendor driver, so the wrapper answers for exactly the
    // same URLs.
    return _driver.acceptsURL(url);
  }

  @Override
  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException
  {
    return _driver.getPropertyInfo(url, info);
  }

  @Override
  public int getMajorVersion()
  {
    return _driver.getMajorVersion();
  }

  @Override
  public int getMinorVersion()
  {
    return _driver.getMinorVersion();
  }

  @Override
  public boolean jdbcCompliant()
  {
    return _driver.jdbcCompliant();
  }

  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    return _driver.getParentLogger();
  }
}
