package blackboard.platform.discovery;

import java.util.List;

public interface PeerDiscoveryManager
{
  /**
   * Registers a service for this server process and returns its stored record; the shown
   * implementation rejects an empty id, an empty payload and a second registration of the same id.
   */
  public PeerService registerService(String serviceId, String payload);

  public PeerService registerService(String serviceId, String payload, boolean manualDeleteInd);

  public void unregisterService(String serviceId);

  public void unregisterServiceAndKeepHeartbeat(String serviceId);

  /**
   * Returns only records still seen within the inactive timeout; records from this process are
   * dropped unless includePeersOnSameServer is true.
   */
  public List<PeerService> findPeers(String serviceId, boolean includePeersOnSameServer);

  public void registerEventListener(PeerEventListener peereventlistener);

  public boolean unregisterEventListener(PeerEventListener peereventlistener);

  public List<PeerEventListener> getEventListeners();

  /**
   * Mark this server as alive and attempt to resume if previously dormant.
   */
  public void sendHeartbeat();

  /**
   * DB query to look for changes in peers, and notify listeners.
   */
  public void refreshPeerServices();

  /**
   * DB call to purge stale records.
   */
  public void purgeStalePeerServices();
}
