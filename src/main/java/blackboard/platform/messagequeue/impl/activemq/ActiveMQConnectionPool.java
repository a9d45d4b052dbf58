/*
 * Keeps a Commons Pool of JMS connections made by one ActiveMQ connection factory, sized from
 * string settings in a config map. Callers borrow with get and hand the same connection back with
 * release. The pool starts a connection when it is lent out and stops it when it is returned, so
 * idle connections stay open but stopped. shutdown closes the pool, and each pool failure is
 * rethrown as MessageQueueException.
 */
package blackboard.platform.messagequeue.impl.activemq;

import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.messagequeue.MessageQueueException;
import blackboard.util.StringUtil;

import java.util.Map;

import javax.jms.Connection;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.commons.pool2.ObjectPool;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

/**
 * Pool of ActiveMQ connections.
 * 
 * Get a connection from this pool (and release it) for each send/operation.
 * Don't create your own connection instances, this class will manage getting
 * connections for you.
 *
 */
public class ActiveMQConnectionPool
{
  private static final int DEFAULT_MAX_IDLE = 5;
  private static final int DEFAULT_INIT_IDLE = 5;
  
  private final ObjectPool<Connection> _pool;
  
  public ActiveMQConnectionPool(ActiveMQConnectionFactory factory, Map<String,String> config) {
    int maxIdle;
    int initIdle;
    
    String maxIdleStr = config.get(ActiveMQConstants.CONNECTION_POOL_MAX_IDLE);
    String initIdleStr = config.get(ActiveMQConstants.CONNECTION_POOL_INIT);
    
    // Now we go parse these values.  If we can't, use the default values
    try {
      // A missing or empty setting falls back to the default of 5. A non-numeric one such as
      // "five" is logged and also falls back to 5.
      maxIdle = StringUtil.notEmpty(maxIdleStr) ? Integer.parseInt(maxIdleStr) : DEFAULT_MAX_IDLE;
    } catch (NumberFormatException e) {
      LogServiceFactory.getInstance().logError(ActiveMQConstants.CONNECTION_POOL_MAX_IDLE + " isn't a number, using the default value.", e);
      maxIdle = DEFAULT_MAX_IDLE;
    }
    
    try {
      initIdle = StringUtil.notEmpty(initIdleStr) ? Integer.parseInt(initIdleStr) : DEFAULT_INIT_IDLE;
    } catch (NumberFormatException e) {
      LogServiceFactory.getInstance().logError(ActiveMQConstants.CONNECTION_POOL_INIT + " isn't a number, using the default value.", e);
      initIdle = DEFAULT_INIT_IDLE;
    }
    
    // now we set it up
    GenericObjectPoolConfig poolConfig = new GenericObjectPoolConfig();
    poolConfig.setMaxIdle(maxIdle);
    // The initConnections value is applied as the pool's minimum idle count.
    poolConfig.setMinIdle(initIdle);
    // A negative max total puts no limit on the number of connections, so borrowing never has to
    // wait for one to be returned; only the idle count is capped.
    poolConfig.setMaxTotal(-1);

    _pool = new GenericObjectPool<Connection>(new ActiveMQConnectionObjectFactory(factory),poolConfig);
    
  }
  
  public void shutdown() throws MessageQueueException {
    try {
      _pool.close();
    } catch (Exception e) {
      throw new MessageQueueException("Couldn't shut down connection pool.", e);
    }
  }
  
  public Connection get() throws MessageQueueException {
    try {
      return _pool.borrowObject();
    } catch (Exception e) {
      throw new MessageQueueException("Couldn't get a connection from the pool.", e);
    }
  }
  
  /**
   * Returning a connection passivates it, which stops it. A pool failure is wrapped the same way
   * as in get.
   */
  public void release(Connection c) throws MessageQueueException {
    try {
      _pool.returnObject(c);
    } catch (Exception e) {
      throw new MessageQueueException("Couldn't return connection to the pool", e);
    }
  }
  
  private static class ActiveMQConnectionObjectFactory implements PooledObjectFactory<Connection>
  {
    private ActiveMQConnectionFactory _factory;
    
    public ActiveMQConnectionObjectFactory(ActiveMQConnectionFactory factory) {
      _factory = factory;
    }

    public PooledObject<Connection> makeObject() throws Exception
    {
      return new DefaultPooledObject<Connection>(_factory.createConnection());
    }

    public void destroyObject(PooledObject<Connection> obj) throws Exception
    {
      Connection c = obj.getObject();
      c.close();
    }

    // these activate/passivate will really start up and shutdown the connection
    public void activateObject(PooledObject<Connection> obj) throws Exception
    {
      // Starting the connection on borrow and stopping it on return means it delivers messages
      // only while it is lent out.
      Connection c = obj.getObject();
      c.start();
    }

    public void passivateObject(PooledObject<Connection> obj) throws Exception
    {
      Connection c = obj.getObject();
      c.stop();
    }

    /**
     * Validation only requires a non-null connection object; no call is made to the broker.
     */
    public boolean validateObject(PooledObject<Connection> obj)
    {
      return obj.getObject() != null;
    }
  }
}
