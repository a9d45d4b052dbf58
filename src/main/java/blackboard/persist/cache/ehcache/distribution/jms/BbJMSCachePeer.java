package blackboard.persist.cache.ehcache.distribution.jms;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.distribution.jms.JMSCachePeer;

import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;

/**
 * The JMS cache peer that publishes this node's cache changes on the replication topic and applies the changes of
 * other nodes; it needs no queue for loading (cache loads are not replicated).
 */
public class BbJMSCachePeer extends JMSCachePeer
{
  public BbJMSCachePeer( CacheManager cacheManager, MessageProducer producer, Session producerSession )
  {
    // The last argument is null because this peer serves no cache loads.
    super( cacheManager, producer, producerSession, null );
  }

  /** Closes the producer session; a failure is raised as a CacheException. */
  @Override
  public void dispose()
  {
    try
    {
      super.dispose();
    }
    catch ( JMSException e )
    {
      // dispose() declares no JMSException, so the failure is wrapped in ehcache's unchecked
      // CacheException.
      throw new CacheException( "Could not dispose the JMS cache peer", e );
    }
  }
}
