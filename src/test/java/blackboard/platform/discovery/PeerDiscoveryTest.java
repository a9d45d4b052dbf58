/*
 * Both tests use the peer discovery manager from its factory. The first registers a service and
 * then writes a stale peer row for the same service straight through PeerServiceDAO. It then
 * checks that purgeStalePeerServices removes that row and keeps the local one. The second counts
 * listener events across two refreshes. Each test unregisters its service at the end.
 */
package blackboard.platform.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import blackboard.platform.TestProgram;
import blackboard.platform.discovery.impl.PeerServiceDAO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;

/**
 * A registered service is seen as a peer; a node not heard of for longer than the dead timeout is
 * dropped.
 */
public class PeerDiscoveryTest
{
  @Test
  public void nodesSeenAndStaleOnesDropped()
  {
    TestProgram.start();
    PeerDiscoveryManager mgr = PeerDiscoveryManagerFactory.getInstance();
    mgr.registerService("test.peer", "here");
    // With true, the result includes this node's own registration; at the end, false gives an
    // empty list while that row is still stored, so false leaves it out.
    assertEquals("here", mgr.findPeers("test.peer", true).get(0).getPayload());

    PeerService stale = new PeerService("gone-host:1", "test.peer", "gone");
    Calendar threeHoursAgo = Calendar.getInstance();
    // Three hours back is taken to be past the dead timeout, so this row counts as stale.
    threeHoursAgo.add(Calendar.HOUR_OF_DAY, -3);
    stale.setLastSeen(threeHoursAgo);
    PeerServiceDAO.get().addOrUpdate(stale);
    // Two rows: this node's registration and the stale one.
    assertEquals(2, PeerServiceDAO.get().loadByService("test.peer").size());

    mgr.purgeStalePeerServices();
    // Only this node's row is left after the purge.
    assertEquals(1, PeerServiceDAO.get().loadByService("test.peer").size());
    assertTrue(mgr.findPeers("test.peer", false).isEmpty());
    mgr.unregisterService("test.peer");
  }

  @Test
  public void unchangedPeersFireNoEventsOnRefresh()
  {
    TestProgram.start();
    PeerDiscoveryManager mgr = PeerDiscoveryManagerFactory.getInstance();
    final List<String> events = new ArrayList<String>();
    PeerEventListener listener = new PeerEventListener()
    {
      // Returning true lets this node's own registration raise peerAdded.
      public boolean listenToSelf() { return true; }
      public boolean listensToService(String serviceId) { return "test.refresh".equals(serviceId); }
      public void peerAdded(PeerService peer) { events.add("added " + peer.getPayload()); }
      public void peerRemoved(PeerService peer) { events.add("removed " + peer.getPayload()); }
      public void nodeResumed() { }
    };
    mgr.registerEventListener(listener);
    try
    {
      mgr.registerService("test.refresh", "one");
      mgr.refreshPeerServices();
      mgr.refreshPeerServices();
      // The first refresh adds "one"; the second finds the same peer and raises nothing, so
      // exactly one event is recorded.
      assertEquals(Arrays.asList("added one"), events);
    }
    finally
    {
      mgr.unregisterService("test.refresh");
      mgr.unregisterEventListener(listener);
    }
  }
}
