package blackboard.platform.discovery;

import java.util.EventListener;

/**
 * Implement this interface to listen to service events throughout the cluster.
 */
public interface PeerEventListener extends EventListener
{
  /**
   * When false, events for services registered by this same process are filtered out before
   * delivery.
   */
  public boolean listenToSelf();
  public boolean listensToService(String serviceId);

  public void peerAdded(PeerService peerservice);
  /**
   * Called after the record stops appearing among active services, whether it went stale or was
   * deleted.
   */
  public void peerRemoved(PeerService peerservice);

  /**
   * Recovering from a long period of inactivity.
   */
  public void nodeResumed();
}
