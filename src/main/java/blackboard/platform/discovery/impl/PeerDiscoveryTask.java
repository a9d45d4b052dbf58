/*
 * On each tick, sends this node's heartbeat and then refreshes peer services through the shared
 * manager, so nodeResumed fires before peer changes are reported. The first registration creates a
 * daemon java.util.Timer named after the class. It runs the task immediately and then every
 * configured number of seconds, and unregisterTask cancels the timer.
 */
package blackboard.platform.discovery.impl;

import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.discovery.PeerDiscoveryManagerFactory;
import blackboard.platform.impl.services.task.VISpecificTimerTask;

import java.util.Timer;

public class PeerDiscoveryTask extends VISpecificTimerTask
{
  private Timer _timer;

  @Override
  public void runTask()
  {
    PeerDiscoveryManagerFactory.getInstance().sendHeartbeat();
    PeerDiscoveryManagerFactory.getInstance().refreshPeerServices();
  }

  @Override
  protected long getRegisterTaskPeriod()
  {
    ConfigurationService configService = ConfigurationServiceFactory.getInstance();
    // Period in seconds, default 4, which gives 4000 ms. A non-numeric value throws
    // NumberFormatException when the task is registered.
    String value = configService.getBbProperty("bbconfig.peer.discovery.task.frequency", "4");
    int seconds = Integer.parseInt(value);
    return 1000L * seconds;
  }

  public void start()
  {
    // Unlocked early exit. registerTask checks again while holding the lock, so two racing callers
    // still create only one timer.
    if (isStarted())
    {
      return;
    }
    registerTask();
  }

  public synchronized boolean isStarted()
  {
    return null != _timer;
  }

  @Override
  public synchronized void registerTask()
  {
    if (isStarted())
    {
      return;
    }
    _timer = new Timer(getClass().getSimpleName(), true);
    _timer.schedule(this, 0L, getRegisterTaskPeriod());
  }

  @Override
  public synchronized void unregisterTask()
  {
    if (null != _timer)
    {
      _timer.cancel();
      _timer = null;
    }
  }
}
