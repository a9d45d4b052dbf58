/*
 * Keeps this process's view of the peer_service table. It registers and removes its own services
 * and finds the peers for a service. On each run of the shared PeerDiscoveryTask it sends a
 * heartbeat, then compares the active rows with a cached list and notifies listeners of the
 * changes. registerService and findPeers start the task, so the periodic heartbeat and refresh
 * begin only once something uses discovery. The node id is computed once and then cached.
 */
package blackboard.platform.discovery.impl;

import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.discovery.PeerDiscoveryManager;
import blackboard.platform.discovery.PeerEventListener;
import blackboard.platform.discovery.PeerService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.math.RandomUtils;

public class PeerDiscoveryManagerImpl
    implements PeerDiscoveryManager
{
  /**
   * Matches runtime names of the form digits@anything and captures the digits. For 12345@host,
   * group 1 is 12345.
   */
  private static final Pattern PID_PATTERN = Pattern.compile("^(\\d+)@.*");
  /**
   * Static and reassigned by setTimerTask, so every instance starts whichever task is current.
   */
  private static PeerDiscoveryTask TASK = new PeerDiscoveryTask();

  /**
   * Copy-on-write, so the notification loops can iterate while listeners are added or removed
   * without a ConcurrentModificationException.
   */
  private final List<PeerEventListener> _eventListeners =
      new CopyOnWriteArrayList<PeerEventListener>();
  /**
   * Active services seen at the last refresh. They are compared through PeerService.equals, so
   * only node, service and payload count.
   */
  private final List<PeerService> _knownServices = new ArrayList<PeerService>();
  /**
   * Service ids registered by this process. Only membership is checked here; the records
   * themselves are in the table.
   */
  private final Set<String> _myServices = new HashSet<String>();
  private String _nodeId; // cached value

  /**
   * Register a service available from this server process. Will overwrite an existing entry.
   */
  @Override
  public PeerService registerService(String serviceId, String payload)
  {
    return registerService(serviceId, payload, false);
  }

  @Override
  public PeerService registerService(String serviceId, String payload, boolean manualDeleteInd)
  {
    if(StringUtil.isEmpty(serviceId))
    {
      throw new IllegalArgumentException("Missing service");
    }
    if(StringUtil.isEmpty(payload))
    {
      throw new IllegalArgumentException("Missing payload");
    }
    // Registering the same id again throws until unregisterService or
    // unregisterServiceAndKeepHeartbeat removes it from the set.
    if(_myServices.contains(serviceId))
    {
      throw new IllegalStateException(
          "Attempting to register the same service twice: " + serviceId);
    }

    PeerService peer = new PeerService(getNodeId(), serviceId, payload);
    peer.setManualDeleteInd(manualDeleteInd);
    // The DAO deletes any earlier row for this node and service before inserting, so this path
    // leaves one row per node and service.
    PeerServiceDAO.get().addOrUpdate(peer);
    _myServices.add(serviceId);

    // start returns at once when the timer already exists. The first call here or in findPeers
    // begins the heartbeat and refresh cycle.
    TASK.start();

    return peer;
  }

  /**
   * Unregister the service from this server process and delete its record.
   */
  @Override
  public void unregisterService(String serviceId)
  {
    // The id is removed from the set before the lookup, so it can be registered again even when no
    // row is found.
    _myServices.remove(serviceId);
    PeerService ps = PeerServiceDAO.get().loadByNodeIdAndService(getNodeId(), serviceId);
    if(null != ps)
    {
      PeerServiceDAO.get().delete(ps);
    }
  }

  // Do not delete the record, continue sending heartbeat
  @Override
  public void unregisterServiceAndKeepHeartbeat(String serviceId)
  {
    // Only clears the local guard. The row stays, and updateLastSeen keeps refreshing it because
    // heartbeats pass only the node id.
    _myServices.remove(serviceId);
  }

  @Override
  public List<PeerService> findPeers(String serviceId, boolean includePeersOnSameServer)
  {
    List<PeerService> peers = new ArrayList<PeerService>();
    String nodeId = getNodeId();
    PeerServiceDAO peerDao = PeerServiceDAO.get();

    // Rows of this node are skipped unless includePeersOnSameServer is true. Example: with active
    // rows for host:1 and host:2, and this node being host:1, only host:2 is returned when the
    // flag is false.
    for(PeerService peer : peerDao.loadActiveByService(serviceId))
    {
      if(!includePeersOnSameServer && nodeId.equals(peer.getNodeId()))
      {
        continue;
      }
      peers.add(peer);
    }

    TASK.start();

    return Collections.unmodifiableList(peers);
  }

  /**
   * Identifier of this server process, built as hostname:pid.
   */
  protected String getNodeId()
  {
    // Built on first use and reused for every later call.
    if(null == _nodeId) {
      _nodeId = buildNodeId();
    }
    return _nodeId;
  }

  protected String buildNodeId()
  {
    String hostname = getHostname();
    String pid = Integer.toString(getPid());
    // Keeps the whole id within the 255-character nodeId limit. With pid 12345, the hostname is
    // cut to 255 - 5 - 1 = 249 characters before the colon and pid are appended.
    int maxHostnameLen = 255 - pid.length() - 1;
    if(hostname.length() > maxHostnameLen)
    {
      hostname = hostname.substring(0, maxHostnameLen);
    }
    return hostname + ":" + pid;
  }

  protected String getHostname()
  {
    return ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.appserver.fullhostname");
  }

  /**
   * Parses the JVM pid from the runtime MXBean name; falls back to a random number.
   */
  protected int getPid()
  {
    String jvmInfo = ManagementFactory.getRuntimeMXBean().getName();
    Matcher matcher = PID_PATTERN.matcher(jvmInfo);
    if(matcher.matches())
    {
      return Integer.valueOf(matcher.group(1));
    }

    LogServiceFactory.getInstance().logWarning("Can't parse PID from " + jvmInfo);
    return RandomUtils.nextInt();
  }

  @Override
  public void registerEventListener(PeerEventListener listener)
  {
    // Nulls are refused. Duplicates are allowed, and a listener registered twice receives each
    // event twice.
    if(null == listener)
    {
      throw new IllegalArgumentException("null listener");
    }
    _eventListeners.add(listener);
  }

  @Override
  public boolean unregisterEventListener(PeerEventListener listener)
  {
    // Removes one occurrence, matched by equals, and reports whether one was found.
    return _eventListeners.remove(listener);
  }

  @Override
  public List<PeerEventListener> getEventListeners()
  {
    return Collections.unmodifiableList(_eventListeners);
  }

  @Override
  public void sendHeartbeat()
  {
    PeerServiceDAO peerDao = PeerServiceDAO.get();
    String nodeId = getNodeId();

    // Only notify if state changed
    boolean hadInactive = peerDao.hasInactive(nodeId);
    // The inactive check has to run before this update, because the update makes the node's rows
    // fresh again.
    peerDao.updateLastSeen(nodeId);

    if(hadInactive)
    {
      LogServiceFactory.getInstance().logDebug("Peer services were marked inactive by another node");
      // nodeResumed is called without a try block, so an exception from one listener ends the loop
      // and reaches the caller.
      for(PeerEventListener listener : _eventListeners)
      {
        listener.nodeResumed();
      }
    }
  }

  @Override
  public void purgeStalePeerServices()
  {
    PeerServiceDAO peerDao = PeerServiceDAO.get();
    // Passes the DAO's dead timeout (default 7200), not the inactive timeout.
    peerDao.deleteStale();
  }

  @Override
  public void refreshPeerServices()
  {
    PeerServiceDAO peerDao = PeerServiceDAO.get();
    List<PeerService> currentServices = peerDao.loadActive();
    // Collection APIs work based on equals()
    List<PeerService> added = new ArrayList<PeerService>(currentServices);
    // Example: a cached list of {A, B} and active rows {B, C} give added [C] and removed [A],
    // which leaves the cache as {B, C}.
    added.removeAll(_knownServices);
    List<PeerService> removed = new ArrayList<PeerService>(_knownServices);
    removed.removeAll(currentServices);

    // Update the cache
    _knownServices.addAll(added);
    _knownServices.removeAll(removed);

    if(LogServiceFactory.getInstance().isDebugEnabled())
    {
      debugLogEvents(added, "added");
      debugLogEvents(removed, "removed");
    }

    // Send out notifications
    for(PeerEventListener listener : _eventListeners)
    {
      // Each listener gets its own filtered lists. An exception from a listener is logged, and the
      // remaining services and listeners still run.
      for(PeerService service : filterEvents(listener, added))
      {
        try
        {
          listener.peerAdded(service);
        }
        catch(Exception e)
        {
          LogServiceFactory.getInstance().logError("Listener failed", e);
        }
      }

      for(PeerService service : filterEvents(listener, removed))
      {
        try
        {
          listener.peerRemoved(service);
        }
        catch(Exception e)
        {
          LogServiceFactory.getInstance().logError("Listener failed", e);
        }
      }
    }
  }

  private void debugLogEvents(List<PeerService> events, String eventType)
  {
    for(PeerService service : events)
    {
      LogServiceFactory.getInstance().logDebug("Peer service " + eventType + ": " + service);
    }
  }

  private List<PeerService> filterEvents(PeerEventListener listener, List<PeerService> events)
  {
    List<PeerService> filtered = new ArrayList<PeerService>();
    for(PeerService service : events)
    {
      // Services of this node are dropped unless the listener wants to hear itself. Services the
      // listener does not follow are dropped next.
      if(!listener.listenToSelf() && service.getNodeId().equals(getNodeId()))
      {
        continue;
      }
      if(!listener.listensToService(service.getServiceId()))
      {
        continue;
      }
      filtered.add(service);
    }
    return filtered;
  }

  /**
   * Replaces the discovery task, returning the previous one.
   */
  public static PeerDiscoveryTask setTimerTask(PeerDiscoveryTask task)
  {
    PeerDiscoveryTask original = TASK;
    // The previous task is only returned, not stopped. Its timer keeps running unless the caller
    // unregisters it.
    TASK = task;
    return original;
  }
}
