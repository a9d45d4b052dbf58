package blackboard.db.impl;

import blackboard.base.InitializationException;
import blackboard.db.ConnectionManager;
import blackboard.db.DataStoreDescriptor;
import blackboard.platform.log.LogServiceFactory;

import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;

/**
 * A BasicDataSource (DBCP2) initialized with a DataStoreDescriptor
 */
public abstract class DBCPConnectionPoolImpl extends AbstractDataSourcePool
{
  /**
   * Initializes the specific BasicDataSource settings
   * 
   * @param ds
   *          the data source to configure
   * @throws InitializationException
   *           if the data source cannot be configured
   */
  protected abstract void initDataSource(BasicDataSource ds) throws InitializationException;

  public DBCPConnectionPoolImpl(DataStoreDescriptor config, ConnectionManager.Priority priority)
  {
    super(config, priority);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected DataSource initDataSource() throws InitializationException
  {
    // Access to the underlying connection is enabled before the subclass hook runs, so a subclass
    // may rely on it or turn it off again.
    BasicDataSource ds = new BasicDataSource();
    ds.setAccessToUnderlyingConnectionAllowed(true);
    initDataSource(ds);
    // Pool sizes are applied after initDataSource(ds), so they override any sizes the subclass
    // sets; the initial size is the configured minimum.
    ds.setInitialSize(getMinPoolSize());
    ds.setMaxTotal(getMaxPoolSize());
    return ds;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void close()
  {
    try
    {
      // close the pool only if we retrieved the datasource
      if (getDataSource() != null)
      {
        ((BasicDataSource)getDataSource()).close();
      }
    }
    catch (SQLException err)
    {
      // A failed close is only logged, so shutdown continues for other pools.
      LogServiceFactory.getInstance().logInfo("Could not properly close connection pool " + getPoolName(), err);
    }
  }

}
