package blackboard.platform.messagequeue.impl.activemq;

import blackboard.platform.discovery.PeerDiscoveryManager;
import blackboard.platform.discovery.PeerDiscoveryManagerFactory;
import blackboard.platform.discovery.PeerEventListener;
import blackboard.platform.discovery.PeerService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.activemq.command.DiscoveryEvent;
import org.apache.activemq.transport.discovery.DiscoveryAgent;
import org.apache.activemq.transport.discovery.DiscoveryListener;

/**
 *  Service for registering ActiveMQ-Broker locations (URLs) and building ActiveMQ DiscoveryEvents based on current
 * broker service nodes in the learn app cluster.
 */
public class PeerDiscoveryAgent implements DiscoveryAgent
{
  //
  // Constants
  //
  public static final String SERVICE_ID = "activemq_broker";

  //
  // Data
  //
  private final AgentPeerEventListener _peerEventListener = new AgentPeerEventListener();
  /**
   * Makes start run only once. stop resets it, so the agent can be started again.
   */
  private final AtomicBoolean _started = new AtomicBoolean(false);

  private DiscoveryListener _discoveryListener;
  private String _serviceUrl;

  /**
   * Listener that is notified about discovered brokers
   */
  @Override
  public void setDiscoveryListener(DiscoveryListener discoveryListener)
  {
    _discoveryListener = discoveryListener;
  }

  public void registerService(String name)
  {
    _serviceUrl = name;
  }

  //
  // Service Life-cycle
  //
  @Override
  public void start()
  {
    if (!_started.compareAndSet(false, true))
      return;

    registerBroker();
    registerClient();
  }

  private void registerBroker()
  {
    //  Register the broker if we're advertising the broker service.
    if (!_started.get() || StringUtil.isEmpty(_serviceUrl))
      return;

    PeerDiscoveryManager peerMgr = PeerDiscoveryManagerFactory.getInstance();
    peerMgr.registerService(SERVICE_ID, _serviceUrl);
  }

  private void registerClient()
  {
    //
    //  Simple instance where we're never going to receive a callback.
    //
    if (!_started.get() || null == _discoveryListener)
      return;

    //  Register our listener for any node changes, and find any
    //  currently registered services.
    PeerDiscoveryManager peerMgr = PeerDiscoveryManagerFactory.getInstance();
    peerMgr.registerEventListener(getPeerEventListener());
    findCurrentBroker();
  }

  protected void findCurrentBroker()
  {
    PeerDiscoveryManager peerMgr = PeerDiscoveryManagerFactory.getInstance();
    List<PeerService> existingPeers = peerMgr.findPeers(SERVICE_ID, true);
    // Extra brokers only raise a warning; every one is still reported to the listener.
    if (existingPeers.size() > 1)  //  Only one broker is expected
    {
      LogServiceFactory.getInstance().logWarning("PeerDiscoveryAgent: Multiple brokers found: " + existingPeers);
    }

    for (PeerService peer : existingPeers)
    {
      fireOnServiceAdd(peer);
    }
  }

  @Override
  public void stop()
  {
    // The peer event listener stays registered with the peer manager, so later peer events still
    // reach _discoveryListener.
    _started.set(false);

    unregisterBroker();
  }

   private void unregisterBroker()
   {
     if (StringUtil.isEmpty(_serviceUrl))
       return;

     // Unregisters by service id, and only when this agent advertised a URL.
     PeerDiscoveryManagerFactory.getInstance().unregisterService(SERVICE_ID);
   }

  @Override
  public void serviceFailed(DiscoveryEvent event)
  {
    //  Failed services are not handled.
  }

  protected AgentPeerEventListener getPeerEventListener()
  {
    return _peerEventListener;
  }

  //
  // Brokers store our service nodes, this translates them to DiscoveryEvents.
  //
  private void fireOnServiceAdd(PeerService service)
  {
    if (null == _discoveryListener)
      return; // Nobody to broadcast to.
    _discoveryListener.onServiceAdd(buildDiscoveryEvent(service));
  }

  private void fireOnServiceRemove(PeerService service)
  {
    if (null == _discoveryListener)
      return; // Nobody to broadcast to.
    _discoveryListener.onServiceRemove(buildDiscoveryEvent(service));
  }

  private DiscoveryEvent buildDiscoveryEvent(PeerService service)
  {
    //  This is weird because this event is built from the broker's point of view, in our case the service url
    //  is the event.
    DiscoveryEvent event = new DiscoveryEvent(service.getPayload());
    event.setBrokerName(service.getNodeId());
    return event;
  }

  //
  // Inner Classes
  //
  protected class AgentPeerEventListener implements PeerEventListener
  {
    @Override
    public boolean listensToService(String serviceId)
    {
      return SERVICE_ID.equals(serviceId);
    }

    @Override
    public boolean listenToSelf()
    {
      // True so that a broker on this same node is also discovered.
      return true;
    }

    @Override
    public void nodeResumed()
    {
      //  Do nothing, we always listen to everything.
    }

    @Override
    public void peerAdded(PeerService service)
    {
      fireOnServiceAdd(service);
    }

    @Override
    public void peerRemoved(PeerService service)
    {
      fireOnServiceRemove(service);
    }
    
  }
}
