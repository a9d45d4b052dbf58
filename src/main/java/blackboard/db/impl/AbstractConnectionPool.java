package blackboard.db.impl;

import blackboard.base.InitializationException;
import blackboard.db.ConnectionManager;
import blackboard.db.ConnectionPoolImpl;
import blackboard.db.DataStoreDescriptor;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Abstract implementation of ConnectionPoolImpl that provides helper implementations used internally by most connection providers.  It includes
 * helper methods to extract grab driver and pool configuration options (with defaults), and retrieve the min/max pool sizes.  It provides no-op
 * implementations of other methods from ConnectionPoolImpl that most implementation can just make into no-ops.
 *
 */
public abstract class AbstractConnectionPool implements ConnectionPoolImpl
{

  /**
   * Name of pool property controlling the number of connections to create when the pool first starts.
   */
  private static final String INIT_POOL = "init-pool-size";

  /**
   * Name of pool property controlling the minimum number of connections to keep in the pool.
   */
  private static final String MIN_POOL = "min-pool-size";

  /**
   * Name of pool property controlling the maximum number of connections the pool can allocate.
   */
  private static final String MAX_POOL = "max-pool-size";

  /**
   * Name of driver property controlling the login timeout.
   */
  private static final String TIMEOUT = "timeout";

  /**
   * Low-priority variant of INIT_POOL.
   */
  private static final String LOW_PRIORITY_INIT_POOL = "lp-init-pool-size";

  /**
   * Low-priority variant of MIN_POOL.
   */
  private static final String LOW_PRIORITY_MIN_POOL = "lp-min-pool-size";

  /**
   * Low-priority variant of MAX_POOL.
   */
  private static final String LOW_PRIORITY_MAX_POOL = "lp-max-pool-size";

  /**
   * Low-priority variant of TIMEOUT.
   */
  private static final String LOW_PRIORITY_TIMEOUT = "lp-timeout";

  /**
   * Configuration data telling the implementation where to connect to, with what credentials and what behavioral characteristics to follow.
   */
  final protected DataStoreDescriptor _config;

  /**
   * The priority specifies whether the connections should be high- or low-priority.
   */
  final protected ConnectionManager.Priority _priority;

  /**
   * Number of connections currently handed out by this pool.
   */
  private int _connectionCount = 0;

  /**
   * Construct a new instance of this ConnectionPool.
   *
   * @param config The configuration data describing how this pool should behave (including database location and credentials).
   * @param priority The priority at which to run connections.  If null, does not explicitly set a priority post-connection.
   */
  public AbstractConnectionPool(final DataStoreDescriptor config, final ConnectionManager.Priority priority)
  {
    _config = config;
    _priority = priority;
  }

  /**
   * Increment the connection count.
   */
  public void incrementConnectionCount()
  {
    // The count is not synchronized, so concurrent increments and decrements can be lost.
    _connectionCount++;
  }

  /**
   * Decrement the connection count.
   */
  public void decrementConnectionCount()
  {
    _connectionCount--;
  }

  /**
   * {@inheritDoc ConnectionPoolImpl#init()} -- by default, does nothing.
   */
  public void init() throws InitializationException
  {
    // Nothing to do by default
  }

  /**
   * {@inheritDoc ConnectionPoolImpl#getConnectionCount()}
   */
  public int getConnectionCount()
  {
    return _connectionCount;
  }

  /**
   * {@inheritDoc ConnectionPoolImpl#discardConnection(Connection)} -- by default, does nothing.
   */
  public void discardConnection(final Connection con) throws SQLException
  {
    // Nothing to do by default
  }

  /**
   * Returns this pool as the requested type if it is an instance of iface.
   *
   * @param <T>   the type of the class modeled by this Class object
   * @param iface a Class defining an interface that the result must implement.
   * @return this pool, cast to iface.
   * @throws SQLException if this pool is not an instance of iface
   */
  public <T> T unwrap(final Class<T> iface) throws SQLException
  {
    // Only this pool object itself is offered; no wrapped delegate is ever unwrapped.
    if (iface.isAssignableFrom(this.getClass()))
    {
      return iface.cast(this);
    }
    else
    {
      throw new SQLException("Cannot convert " + getClass() + " into a " + iface);
    }
  }


  /**
   * Checks for the existence of an interface by calling
   * <code>Class.isAssignableFrom</code> on this class.
   *
   * @param iface Class defining an interface
   * @return <code>true</code> if this implements the interface
   * @throws SQLException if an error occurs while determining whether this is a wrapper
   *                      for an object with the given interface.
   */
  public boolean isWrapperFor(final Class<?> iface) throws SQLException
  {
    return iface.isAssignableFrom(this.getClass());
  }

    /**
   * This method looks for the <code>MIN_POOL</code> pool property (<code>LOW_PRIORITY_MIN_POOL</code> for low priority).
   * If it is found, use it as the minimum, otherwise use the default value of 1.
   *
   * @return the min pool size (default of 1)
   */
  public int getMinPoolSize()
  {
    // A LOW priority reads the "lp-" keys; a null or any other priority reads the standard keys.
    String key = (_priority == ConnectionManager.Priority.LOW) ? LOW_PRIORITY_MIN_POOL : MIN_POOL;
    // A virtual installation's own size comes as driver property MIN_POOL (MIN_LP_POOL); the pool setting wins.
    return getPoolProperty(key, getDriverProperty((_priority == ConnectionManager.Priority.LOW) ? "MIN_LP_POOL" : "MIN_POOL", 1));
  }

  /**
   * This method looks for the <code>MAX_POOL</code> pool property (<code>LOW_PRIORITY_MAX_POOL</code> for low priority).
   * If it is found, use it as the maximum, otherwise use the default value of 10.
   *
   * @return the max pool size (default of 10)
   */
  public int getMaxPoolSize()
  {
    String key = (_priority == ConnectionManager.Priority.LOW) ? LOW_PRIORITY_MAX_POOL : MAX_POOL;
    return getPoolProperty(key, getDriverProperty((_priority == ConnectionManager.Priority.LOW) ? "MAX_LP_POOL" : "MAX_POOL", 10));
  }

  /**
   * Login timeout is taken from the driver properties, not the pool properties; the default is 10.
   */
  protected int getLoginTimeout()
  {
    String key = (_priority == ConnectionManager.Priority.LOW) ? LOW_PRIORITY_TIMEOUT : TIMEOUT;
    return getDriverProperty(key, 10);
  }

  /**
   * Initial pool size from the pool properties, by priority; the default is 1.
   */
  protected int getInitialPoolSize()
  {
    String key = (_priority == ConnectionManager.Priority.LOW) ? LOW_PRIORITY_INIT_POOL : INIT_POOL;
    return getPoolProperty(key, 1);
  }

  /**
   * Helper method which looks up a specific driver configuration property with a key, returning a provided default if that entry isn't
   * found.
   *
   * @param key The key of the driver configuration property to retrieve.
   * @param defaultValue The default value to return if the property isn't set.
   * @return The value of the specified driver property, or the default if it isn't set.
   */
  protected String getDriverProperty(final String key, final String defaultValue)
  {
    String result = defaultValue;
    if (_config != null)
    {
      Properties configProps = _config.getDriverProps();
      if (configProps != null)
      {
        // A key that is absent falls back to the default; a key that is present is returned as
        // stored.
        result = configProps.getProperty(key, defaultValue);
      }
    }
    return result;
  }

  /**
   * Helper method which looks up a specific driver configuration property by key, and returns it as an integer value.  If not set, returns
   * the default value provided.
   *
   * @param key The key of the driver configuration property to retrieve.
   * @param defaultValue The default value to return if the property isn't set.
   * @return The value of the specified driver property, in int form; or the default if it isn't set.
   */
  protected int getDriverProperty(final String key, final int defaultValue)
  {
    // A property value that is not numeric makes parseInt throw NumberFormatException; the default
    // is never substituted for it.
    return Integer.parseInt(getDriverProperty(key, String.valueOf(defaultValue)));
  }


  /**
   * Return the pool property indicated by key.  If the key doesn't exist or no pool properties are set, return default
   *
   * @param key          the key to the property
   * @param defaultValue the default to return if no property found
   * @return the matching property or default
   */
  protected String getPoolProperty(final String key, final String defaultValue)
  {
    // Missing config or missing pool properties both fall back to the default.
    if (null != _config && null != _config.getPoolProps())
    {
      return _config.getPoolProps().getProperty(key, defaultValue);
    }

    return defaultValue;
  }


  protected int getPoolProperty(final String key, final int defaultValue)
  {
    // A value that is not numeric throws NumberFormatException instead of falling back to the
    // default.
    return Integer.parseInt(getPoolProperty(key, String.valueOf(defaultValue)));
  }

  protected boolean getPoolProperty(final String key, final boolean defaultValue)
  {
    // Any value other than "true", ignoring case, reads as false.
    return Boolean.parseBoolean(getPoolProperty(key, String.valueOf(defaultValue)));
  }
}
