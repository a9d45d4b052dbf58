/*
 * Runs as a timer task that takes each virtual installation's queue of tracking events from the
 * tracking event manager and inserts them into that installation's database inside a database
 * transaction per queue. Before draining a queue it refreshes the queue's enabled flag from the
 * system registry, which the manager checks before adding new events. A failure for one queue is
 * logged and the loop goes on to the next.
 */
package blackboard.platform.tracking;

import blackboard.data.ValidationException;
import blackboard.data.registry.SystemRegistryUtil;
import blackboard.db.ConnectionManager;
import blackboard.db.DatabaseTransaction;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.DatabaseContainer;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.InsertProcedureQuery;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.tracking.data.TrackingEvent;
import blackboard.platform.tracking.persist.impl.TrackingEventDbMap;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.util.ExceptionUtil;

import java.sql.Connection;
import java.util.Iterator;
import java.util.List;
import java.util.TimerTask;

/**
 * Writes the queued tracking events of each virtual installation to its database.
 */
public class TrackingManagerTask extends TimerTask
{
  private static final String TR_ENABLED_KEY = "tracking_ind";

  public void run()
  {
    TrackingEventManager eventMgr;

    try
    {
      // If the manager cannot be obtained, the failure is logged at fatal level for an Error, at
      // error level otherwise, and this run does nothing.
      eventMgr = TrackingEventManagerFactory.getInstance();
    }
    catch (Throwable t)
    {
      ExceptionUtil.checkForThreadDeath(t);

      LogServiceFactory.getInstance().log("Failed to run tracking manager task.",
        t,
        t instanceof Error ?
           LogService.Verbosity.FATAL :
           LogService.Verbosity.ERROR);

      return;
    }

    Iterator<TrackingEventManager.ViEventQueue> it = eventMgr.getViEventQueue();

    while (it.hasNext())
    {
      try
      {
        TrackingEventManager.ViEventQueue vq = it.next();
        VirtualInstallation vi = eventMgr.getVirtualInstallationByBbuid(vq.getBbUid());
        final BbPersistenceManager bbpm = BbPersistenceManager.getInstance(vi);

        try
        {
          // The registry flag is read fresh on every run; if reading it fails, the queue is
          // disabled so the manager stops queuing events until a later run succeeds.
          vq.setEnabled(SystemRegistryUtil.getBoolean(TR_ENABLED_KEY, false));
        }
        catch (Throwable t)
        {
          ExceptionUtil.checkForThreadDeath(t);

          vq.setEnabled(false);
        }

        // clearQueue swaps in a new list under the queue's lock, so events posted during the
        // insert wait for the next run; events already queued are still written even when the flag
        // is now false.
        final List<TrackingEvent> tempQueue = vq.clearQueue();
        ConnectionManager conMgr = ((DatabaseContainer)bbpm.getContainer()).
            getBbDatabase().getConnectionManager();
        conMgr.performTransaction(
            new DatabaseTransaction("TrackingManagerTask.run")
            {
              public void run(Connection con)
                  throws PersistenceException, ValidationException
              {
                // queueSize is captured once, so removing from the head each time visits every
                // event once; with 3 events, three remove(0) calls empty the list.
                for (int i = 0, queueSize = tempQueue.size(); i < queueSize; i++)
                {
                  final TrackingEvent te = tempQueue.remove(0);
                  InsertProcedureQuery insert =
                      new InsertProcedureQuery(TrackingEventDbMap.MAP, te);
                  bbpm.runDbQuery(insert, con);
                }
              }
            }
        );
      }
      catch (Throwable t)
      {
        // Catching inside the loop keeps one installation's failure from stopping the rest.
        ExceptionUtil.checkForThreadDeath(t);

        LogServiceFactory.getInstance().logError(t.getMessage(), t);
      }
    }
  }
}
