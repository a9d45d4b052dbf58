package blackboard.platform.lifecycle.event;

import blackboard.platform.impl.services.task.BackendProcess;
import blackboard.platform.impl.services.task.TaskDescriptor;
import blackboard.platform.log.Log;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.singleton.SingletonTimerTask;

import java.util.List;
import java.util.Properties;

/**
 * The ObjectLifecycleEventDispatcherTask is the task that invokes the dispatching of Object
 * Lifecycle events.
 */

@BackendProcess
public class ObjectLifecycleEventDispatcherTask extends SingletonTimerTask
{
  private static Log _log = LogServiceFactory.getInstance().getDefaultLog();

  public static final String OBJEVENTS_EVENT_WINDOW_SIZE_KEY = "objevents.event.window.size";
  public static final String OBJEVENTS_MAX_EVENTS_PER_DISPATCH_KEY = "objevents.max.events.per.dispatch";
  public static final String LOCK_ID = "bb.objectlifecycleevent.dispatcher";

  /**
   * Defaults used until init; init replaces both from task properties.
   */
  private int _eventsPerDispatch = 500;
  private int _eventWindowSize = 50;

  public ObjectLifecycleEventDispatcherTask()
  {
    super(LOCK_ID);
  }

  @Override
  public void init(TaskDescriptor td)
  {
    super.init(td);

    Properties taskProps = td.getTaskProperties();

    // Both keys are required; a missing or non-numeric value makes parseInt throw and init fails.
    setEventsPerDispatch(Integer.parseInt(taskProps.getProperty(OBJEVENTS_MAX_EVENTS_PER_DISPATCH_KEY)));
    setEventWindowSize(Integer.parseInt(taskProps.getProperty(OBJEVENTS_EVENT_WINDOW_SIZE_KEY)));
  }

  @Override
  public void execute() throws Exception
  {
    ObjectLifecycleEventManager mgr = ObjectLifecycleEventManager.Factory.getInstance();
    // A batch of events will be retrieved and processed in each pass of the loop.
    int eventsProcessedSoFar = 0;

    // Load and process events until _eventsPerDispatch events have been handled or the queue is empty.
    while(eventsProcessedSoFar < _eventsPerDispatch)
    {
      // Flag a window of events as in process so they are picked up by this pass.
      mgr.updateEventStatus(_eventWindowSize, ObjectLifecycleEvent.Status.IN_PROCESS);

      // Load the marked-to-process events.
      List<ObjectLifecycleEvent> events = mgr.getEventsByStatus(ObjectLifecycleEvent.Status.IN_PROCESS);

      // There are no more events to process.
      if (events.isEmpty())
      {
        break;
      }

      // Send the events for processing. If any of them do not process successfully then log a warning
      // but don't do anything else about it.
      boolean allSuccess = ObjectLifecycleEventDispatcher.Factory.getInstance().dispatchEvents(events);
      if (!allSuccess)
      {
        _log.logWarning("ObjectLifecycleEventDispatcherTask: One or more events did not process " +
            "successfully.");
      }

      // Delete the dispatched events so we won't try to process them again in the next pass.
      mgr.deleteEventsByStatus(ObjectLifecycleEvent.Status.IN_PROCESS);
      eventsProcessedSoFar += events.size();
    }
  }

  public void setEventsPerDispatch(int eventsPerDispatch)
  {
    _eventsPerDispatch = eventsPerDispatch;
  }

  public void setEventWindowSize(int eventWindowSize)
  {
    _eventWindowSize = eventWindowSize;
  }


}
