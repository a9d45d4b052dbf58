/*
 * Supplies commons-pool2 with SMTP Transport objects opened from one shared Session, so connected
 * transports can be reused. makeObject connects each transport before handing it to the pool,
 * destroyObject closes it, and validateObject accepts a transport only while it reports itself
 * connected. Activation and passivation do nothing, so a transport stays connected between
 * borrows.
 */
package blackboard.platform.email;

import blackboard.platform.log.LogServiceFactory;

import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Transport;

import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.commons.pool2.impl.DefaultPooledObject;

/**
* Internal implementation of the apache commons-pooling,
*  wraps a transport connection in a 'factory' so it can be pooled. 
*/
class TransportFactory implements PooledObjectFactory<Transport> 
{
  private Session _session;

  public TransportFactory(Session session) {
    super();
    _session = session;
  }

  public PooledObject<Transport> makeObject() throws Exception {
    Transport transport = null;
    try {
      // A missing SMTP provider is logged and rethrown unchecked, so the pool's create call fails.
      transport = _session.getTransport( "smtp" );
    } catch (NoSuchProviderException e) {
      LogServiceFactory.getInstance().getDefaultLog().logError("Error initializing e-mail server connection ", e);
      throw new RuntimeException("Error initializing e-mail server connection ", e);
    }
    
    try
    {
      // Connects using the session's configured properties; a failure is logged and rethrown
      // unchecked, and no transport is returned.
      transport.connect();
    } catch (MessagingException e)
    {
      LogServiceFactory.getInstance().getDefaultLog().logError("Error initializing e-mail server connection ", e);
      throw new RuntimeException("Error initializing e-mail server connection ", e);
    }

    return new DefaultPooledObject<Transport>(transport);
  }

  public void destroyObject(PooledObject<Transport> pooledObject) throws Exception
  {
    Transport transport = pooledObject.getObject();
    transport.close();
  }

  public boolean validateObject(PooledObject<Transport> pooledObject)
  {
    Transport transport = pooledObject.getObject();
    // Validation only reads the connection flag and sends nothing to the server.
    return transport.isConnected();
  }

  public void activateObject(PooledObject<Transport> pooledObject) throws Exception
  {
    //nothing to do
  } 

  public void passivateObject(PooledObject<Transport> pooledObject) throws Exception
  {
    // nothing to do
  }

}
