/*
 * Builds a pool whose data source hands out a proxy Oracle connection that accepts only
 * row-prefetch setting, metadata lookup and close, and throws SQLException for every other call.
 * Initialising the pool must then fail with InitializationException. The test checks afterwards
 * that the connection was closed and that the pool counts no connections. An anonymous subclass
 * supplies the data source and an empty close.
 */
package blackboard.db.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import blackboard.base.InitializationException;
import blackboard.db.ConnectionManager;
import blackboard.db.DataStoreDescriptor;
import blackboard.platform.TestProgram;

import java.lang.reflect.Proxy;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sql.DataSource;

import oracle.jdbc.OracleConnection;

import org.junit.Test;

/**
 * A connection that the pool takes from its data source is released when the pool rejects it.
 */
public class AbstractOracleConnectionPoolTest
{
  @Test
  public void connectionIsReleasedWhenSwitchingItsPriorityFails() throws Exception
  {
    TestProgram.start();
    // Set only by the connection proxy's close branch and read after init has failed.
    final AtomicBoolean closed = new AtomicBoolean();
    // Answers every metadata call with the string "bb", so only calls that expect a String result
    // can succeed.
    final DatabaseMetaData meta = (DatabaseMetaData) Proxy.newProxyInstance(
        DatabaseMetaData.class.getClassLoader(), new Class<?>[] { DatabaseMetaData.class },
        ( proxy, method, args ) -> "bb" );
    // the data source gives a connection on which every statement fails
    final OracleConnection con = (OracleConnection) Proxy.newProxyInstance(
        OracleConnection.class.getClassLoader(), new Class<?>[] { OracleConnection.class },
        ( proxy, method, args ) -> {
          switch ( method.getName() )
          {
            case "setDefaultRowPrefetch":
              return null;
            case "getMetaData":
              return meta;
            case "close":
              closed.set( true );
              return null;
            default:
              // Every other call throws, so pool initialisation fails after the connection has
              // been obtained.
              throw new SQLException( "not allowed" );
          }
        } );
    AbstractOracleConnectionPool pool = new AbstractOracleConnectionPool( new DataStoreDescriptor(), ConnectionManager.Priority.LOW )
    {
      @Override
      protected DataSource initDataSource()
      {
        // Returns the same connection for any call made on the data source, such as getConnection.
        return (DataSource) Proxy.newProxyInstance( DataSource.class.getClassLoader(), new Class<?>[] { DataSource.class },
                                                    ( proxy, method, args ) -> con );
      }

      // Empty override, so closing the pool does nothing in this test.
      public void close()
      {
      }
    };
    try
    {
      pool.init();
      // Reaching this line means init succeeded, which the test counts as a failure.
      fail( "the priority could not be set" );
    }
    catch ( InitializationException e )
    {
      // expected
    }
    assertTrue( closed.get() );
    // No connection may stay counted in the pool after the rejected one has been released.
    assertEquals( 0, pool.getConnectionCount() );
  }
}
