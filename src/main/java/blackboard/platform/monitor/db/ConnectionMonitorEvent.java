/*
 * Each DatabaseInfo getter here calls getMonitor() when it is invoked and passes its result
 * through, since the event stores no database values of its own. A value read from an event
 * therefore reflects the monitor's state when the getter runs, not when the event was built.
 */
package blackboard.platform.monitor.db;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.monitor.MonitorEvent;

/**
 * Base class for events fired from the database connection monitor
 */
@PublicAPI
public class ConnectionMonitorEvent
  extends MonitorEvent<ConnectionMonitor> implements DatabaseInfo
{
  /**
   * Create the event
   *
   * @param monitor The monitor
   */
  public ConnectionMonitorEvent(ConnectionMonitor monitor)
  {
    super(monitor);
  }

  @Override
  public int getConnectionUsage()
  {
    // Usage can move between the moment an event is fired and the moment a listener reads it,
    // because the monitor's count is overwritten on every acquire and release.
    return getMonitor().getConnectionUsage();
  }

  @Override
  public String getDatabaseHost()
  {
    return getMonitor().getDatabaseHost();
  }

  @Override
  public String getDatabaseInstance()
  {
    return getMonitor().getDatabaseInstance();
  }

  @Override
  public String getDatabaseName()
  {
    return getMonitor().getDatabaseName();
  }

  @Override
  public String getDatabaseUser()
  {
    return getMonitor().getDatabaseUser();
  }

  @Override
  public int getMinPoolSize()
  {
    return getMonitor().getMinPoolSize();
  }

  @Override
  public int getMaxPoolSize()
  {
    return getMonitor().getMaxPoolSize();
  }
}
