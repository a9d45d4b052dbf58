/*
 * Tracks one database's connection pool and turns pool and SQL callbacks into events for
 * registered listeners. The constructor stores the database details in a DatabaseInfoImpl and adds
 * the monitor to the singleton service. Each handle method checks isMonitoring, keeps only the
 * listeners that implement the matching interface, and hands one event to the monitor support.
 * fireEvent then picks the listener method by the event's runtime type. The pool handlers also
 * update the shared _database usage count, which every DatabaseInfo getter here reads through.
 */
package blackboard.platform.monitor.db.impl;

import blackboard.platform.monitor.db.ConnectionMonitor;
import blackboard.platform.monitor.db.ConnectionMonitorEvent;
import blackboard.platform.monitor.db.ConnectionMonitorListener;
import blackboard.platform.monitor.db.ConnectionMonitorServiceFactory;
import blackboard.platform.monitor.db.ConnectionPoolListener;
import blackboard.platform.monitor.db.DatabaseInfo;
import blackboard.platform.monitor.db.SQLExecutionEvent;
import blackboard.platform.monitor.db.SQLExecutionListener;
import blackboard.platform.monitor.impl.AbstractMonitor;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Implements a connection monitor
 */
public class ConnectionMonitorImpl
  extends AbstractMonitor<ConnectionMonitorEvent, ConnectionMonitorListener>
  implements ConnectionMonitor
{
  /**
   * Create a new instance of the monitor
   */
  public ConnectionMonitorImpl(int currentPoolSize, int minPoolSize,
    int maxPoolSize, String databaseHost, String databaseInstance,
    String databaseName, String databaseUser)
  {
    super();

    // The initial currentPoolSize becomes the connection usage until the first acquire or release
    // overwrites it.
    _database =
      new DatabaseInfoImpl(currentPoolSize, minPoolSize, maxPoolSize,
        databaseHost, databaseInstance, databaseName, databaseUser);

    // Register with the monitor service
    ConnectionMonitorServiceImpl cms =
      (ConnectionMonitorServiceImpl)ConnectionMonitorServiceFactory.getInstance();

    // The cast holds because the factory builds a ConnectionMonitorServiceImpl, so each instance
    // is added to the service during construction, with no separate registration step.
    cms.addMonitor(this);
  }

  @Override
  public String toString()
  {
    return _database.toString();
  }

  public String getDatabaseName()
  {
    return _database.getDatabaseName();
  }

  public DatabaseInfo getDatabase()
  {
    return _database;
  }

  /**
   * A connection was acquired from the pool
   */
  public void handleConnectionAcquired(int connectionCount)
  {
    // Usage is stored before the monitoring check, so getConnectionUsage stays current even while
    // no events are being fired.
    _database.setConnectionUsage(connectionCount);

    if (!isMonitoring())
    {
      return;
    }

    Collection<ConnectionMonitorListener> listeners =
      getConnectionPoolListeners();

    // When no listener implements ConnectionPoolListener, no event object is created at all.
    if (!listeners.isEmpty())
    {
      getMonitorSupport().fireEvent(new ConnectionPoolAcquiredEvent(this),
                                    listeners);
    }
  }

  /**
   * A connection was released back into the pool
   */
  public void handleConnectionReleased(int connectionCount)
  {
    // The count is stored before the monitoring check, mirroring handleConnectionAcquired.
    _database.setConnectionUsage(connectionCount);

    if (!isMonitoring())
    {
      return;
    }

    Collection<ConnectionMonitorListener> listeners =
      getConnectionPoolListeners();

    if (!listeners.isEmpty())
    {
      getMonitorSupport().fireEvent(new ConnectionPoolReleasedEvent(this),
                                    listeners);
    }
  }

  public void handleSQLExecuted(final String sql, final long elapsedTime,
    final SQLException err)
  {
    // SQL execution changes no stored state, so with monitoring off the call does nothing.
    if (!isMonitoring())
    {
      return;
    }

    Collection<ConnectionMonitorListener> listeners =
      getSQLExecutionListeners();

    if (!listeners.isEmpty())
    {
      // Passing err through decides the route: null leads fireEvent to sqlExecuted, non-null to
      // sqlErrorOccurred.
      getMonitorSupport().fireEvent(new SQLExecutionEvent(this, sql,
                                                          elapsedTime, err),
                                    listeners);
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public void fireEvent(ConnectionMonitorEvent e, ConnectionMonitorListener l)
  {
    // The casts of l assume each event is paired with listeners of the matching interface, as the
    // handle methods arrange. An event of any other type reaches no listener method.
    if (e instanceof ConnectionPoolAcquiredEvent)
    {
      ((ConnectionPoolListener)l).connectionAcquired(e);
    }
    else if (e instanceof ConnectionPoolReleasedEvent)
    {
      ((ConnectionPoolListener)l).connectionReleased(e);
    }
    else if (e instanceof SQLExecutionEvent)
    {
      SQLExecutionEvent sqlEvent = (SQLExecutionEvent)e;

      if (sqlEvent.getError() == null)
      {
        ((SQLExecutionListener)l).sqlExecuted(sqlEvent);
      }
      else
      {
        ((SQLExecutionListener)l).sqlErrorOccurred(sqlEvent);
      }
    }
  }

  @Override
  public String getThreadPrefix()
  {
    // For a base prefix P and a database named "main", this yields "P (main)", which tells apart
    // the threads of monitors for different databases.
    return super.getThreadPrefix() + " ("
      + _database.getDatabaseName() + ")";
  }

  public int getConnectionUsage()
  {
    return _database.getConnectionUsage();
  }

  public String getDatabaseHost()
  {
    return _database.getDatabaseHost();
  }

  public String getDatabaseInstance()
  {
    return _database.getDatabaseInstance();
  }

  public String getDatabaseUser()
  {
    return _database.getDatabaseUser();
  }

  public int getMinPoolSize()
  {
    return _database.getMinPoolSize();
  }

  public int getMaxPoolSize()
  {
    return _database.getMaxPoolSize();
  }

  /**
   * Get the subset of listeners that implement the ConnectionPoolListener
   * interface
   *
   * @return The subset of connection pool listeners
   */
  @SuppressWarnings("unchecked")
  private Collection<ConnectionMonitorListener> getConnectionPoolListeners()
  {
    // A HashSet keeps one copy of equal listeners and does not preserve registration order. A
    // listener implementing both interfaces appears in this subset and the SQL one, but each event
    // is routed only to its own method.
    Collection<ConnectionMonitorListener> listeners =
      new HashSet<ConnectionMonitorListener>();

    for (Iterator<ConnectionMonitorListener> it
      = getMonitorSupport().getListeners().iterator(); it.hasNext(); )
    {
      ConnectionMonitorListener l = it.next();

      if (l instanceof ConnectionPoolListener)
      {
        listeners.add(l);
      }
    }

    return listeners;
  }

  /**
   * Get the subset of listeners that implement the SQLExecutionListener
   * interface
   *
   * @return The subset of SQL execution listeners
   */
  @SuppressWarnings("unchecked")
  private Collection<ConnectionMonitorListener> getSQLExecutionListeners()
  {
    // Built fresh on every call from the current listener set, so listeners added or removed take
    // effect on the next event.
    Collection<ConnectionMonitorListener> listeners =
      new HashSet<ConnectionMonitorListener>();

    for (Iterator<ConnectionMonitorListener> it =
      getMonitorSupport().getListeners().iterator(); it.hasNext(); )
    {
      ConnectionMonitorListener l = it.next();

      if (l instanceof SQLExecutionListener)
      {
        listeners.add(l);
      }
    }

    return listeners;
  }

  /**
   * Class for connection acquired events
   */
  private static class ConnectionPoolAcquiredEvent
    extends ConnectionMonitorEvent
  {
    /**
     * Create the event
     *
     * @param monitor The monitor
     */
    public ConnectionPoolAcquiredEvent(ConnectionMonitor monitor)
    {
      // Carries no data beyond the monitor; fireEvent tells acquire from release only by this
      // subclass type.
      super(monitor);
    }
  }

  /**
   * Class for connection released events
   */
  private static class ConnectionPoolReleasedEvent
    extends ConnectionMonitorEvent
  {
    /**
     * Create the event
     *
     * @param monitor The monitor
     */
    public ConnectionPoolReleasedEvent(ConnectionMonitor monitor)
    {
      // Used as a type marker, like ConnectionPoolAcquiredEvent.
      super(monitor);
    }
  }

  /**
   * Assigned once in the constructor. getDatabase returns this same object, so its usage count
   * changes as connections are acquired and released.
   */
  private DatabaseInfoImpl _database = null;
}
