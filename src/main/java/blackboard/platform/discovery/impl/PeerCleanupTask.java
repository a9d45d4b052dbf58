/*
 * Purges stale peer-service records through the shared manager. SingletonTimerTask runs it under
 * the lock name bb.peer.purge. Any exception from the purge is logged as an error and is not
 * rethrown.
 */
package blackboard.platform.discovery.impl;

import blackboard.platform.discovery.PeerDiscoveryManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.singleton.SingletonTimerTask;

/**
 * Cluster-wide cleanup.
 */
public class PeerCleanupTask extends SingletonTimerTask
{
  private static final String LOCK_ID = "bb.peer.purge";
  
  public PeerCleanupTask()
  {
    super(LOCK_ID);
  }

  @Override
  public void execute() throws Exception
  {
    try
    {
      PeerDiscoveryManagerFactory.getInstance().purgeStalePeerServices();
    }
    catch(Exception e)
    {
      LogServiceFactory.getInstance().logError("PeerCleanupTask failed", e);
    }
    
  }
}
