/*
 * Answers name lookups over the connection monitors already registered. Unlike the cache service,
 * it never creates a monitor and only finds ones that were added earlier.
 */
package blackboard.platform.monitor.db.impl;

import blackboard.platform.monitor.db.ConnectionMonitor;
import blackboard.platform.monitor.db.ConnectionMonitorService;
import blackboard.platform.monitor.db.DatabaseInfo;
import blackboard.platform.monitor.impl.AbstractMonitorService;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the connection monitors, one per database connection pool.
 */
public class ConnectionMonitorServiceImpl extends AbstractMonitorService<ConnectionMonitor> implements ConnectionMonitorService
{
  public List<String> getDatabaseNames()
  {
    List<String> names = new ArrayList<String>();
    // Names come in the order of getRegisteredMonitors.
    for (ConnectionMonitor monitor : getRegisteredMonitors())
    {
      names.add(monitor.getDatabaseName());
    }
    return names;
  }

  public List<DatabaseInfo> getDatabases()
  {
    // This copy compiles only because every ConnectionMonitor is also a DatabaseInfo.
    return new ArrayList<DatabaseInfo>(getRegisteredMonitors());
  }

  /**
   * Returns the first monitor whose database name matches, and throws when none does.
   */
  public ConnectionMonitor getMonitor(String name) throws IllegalArgumentException
  {
    for (ConnectionMonitor monitor : getRegisteredMonitors())
    {
      if (monitor.getDatabaseName().equals(name))
      {
        return monitor;
      }
    }
    throw new IllegalArgumentException("No connection monitor for database: " + name);
  }
}
