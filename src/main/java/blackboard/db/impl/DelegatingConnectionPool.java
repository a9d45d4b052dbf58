package blackboard.db.impl;

import blackboard.base.InitializationException;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.db.ConnectionPoolImpl;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Delegates all {@link ConnectionPoolImpl} methods to a single delegate connection pool.
 */
public class DelegatingConnectionPool implements ConnectionPoolImpl
{
  /** The delegated connection pool */
  private final ConnectionPoolImpl _delegate;

  /**
   * Constructor.
   * 
   * @param delegate
   *          non-null connection pool delegate
   */
  public DelegatingConnectionPool(ConnectionPoolImpl delegate)
  {
    // The delegate is not null-checked here; a null delegate fails on the first forwarded call.
    _delegate = delegate;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void init() throws InitializationException
  {
    _delegate.init();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Connection getConnection() throws ConnectionNotAvailableException
  {
    return _delegate.getConnection();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void releaseConnection(Connection c)
  {
    _delegate.releaseConnection(c);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void discardConnection(Connection con) throws SQLException
  {
    _delegate.discardConnection(con);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void close()
  {
    _delegate.close();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getConnectionCount()
  {
    return _delegate.getConnectionCount();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getMinPoolSize()
  {
    return _delegate.getMinPoolSize();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getMaxPoolSize()
  {
    return _delegate.getMaxPoolSize();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException
  {
    // Lookup order is this wrapper, then the delegate object itself, then whatever the delegate
    // can unwrap. A type both classes satisfy resolves to this wrapper.
    if (iface.isAssignableFrom(getClass()))
    { // this class itself is requested
      return iface.cast(this);
    }
    if (iface.isAssignableFrom(_delegate.getClass()))
    { // the delegate pool itself is requested
      return iface.cast(_delegate);
    }
    return _delegate.unwrap(iface);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isWrapperFor(Class<?> iface) throws SQLException
  {
    // This check does not test the delegate's own class directly, unlike unwrap; it relies on the
    // delegate's isWrapperFor for that.
    return iface.isAssignableFrom(getClass()) || _delegate.isWrapperFor(iface);
  }
}
