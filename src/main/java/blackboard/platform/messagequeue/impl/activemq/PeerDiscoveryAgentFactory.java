/*
 * Supplies ActiveMQ's discovery transport with a new PeerDiscoveryAgent on every request; the URI
 * argument is not used.
 */
package blackboard.platform.messagequeue.impl.activemq;

import java.io.IOException;
import java.net.URI;

import org.apache.activemq.transport.discovery.DiscoveryAgent;
import org.apache.activemq.transport.discovery.DiscoveryAgentFactory;

/**
 *  (Simple) Creator for our implementation of the PeerDiscoveryAgent.
 */
public class PeerDiscoveryAgentFactory extends DiscoveryAgentFactory
{

  @Override
  protected DiscoveryAgent doCreateDiscoveryAgent(URI uri)
    throws IOException
  {
    return new PeerDiscoveryAgent();
  }

}
