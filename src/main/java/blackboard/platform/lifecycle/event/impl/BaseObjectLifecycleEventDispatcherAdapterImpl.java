/*
 * Delivers one object lifecycle event to a set of listeners after converting it into a
 * listener-specific event type. Subclasses supply the listeners, the conversion and the data types
 * they accept. dispatchEvent converts the event once and then calls each listener in turn. A
 * listener that returns false or throws is logged and marks the dispatch as failed, but the loop
 * still reaches the remaining listeners.
 */
package blackboard.platform.lifecycle.event.impl;

import blackboard.persist.DataType;
import blackboard.platform.lifecycle.event.BaseLifecycleEvent;
import blackboard.platform.lifecycle.event.ObjectLifecycleEvent;
import blackboard.platform.lifecycle.event.ObjectLifecycleEventDispatcherAdapter;
import blackboard.platform.lifecycle.event.ObjectLifecycleEventListener;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.ExceptionUtil;

import java.util.Collection;

public abstract class BaseObjectLifecycleEventDispatcherAdapterImpl<E extends BaseLifecycleEvent, L extends ObjectLifecycleEventListener<E>>
    implements ObjectLifecycleEventDispatcherAdapter
{
  public abstract Collection<L> getListeners();

  public abstract E transformEvent(ObjectLifecycleEvent event);

  public abstract boolean canHandle(DataType dataType);

  public boolean dispatchEvent(ObjectLifecycleEvent event)
  {
    // The event is converted once, before the loop, so every listener receives the same converted
    // instance.
    E customEvent = transformEvent(event);

    boolean allSuccess = true;
    for (L listener : getListeners())
    {
      try
      {
        boolean success = listener.processEvent(customEvent);
        if (!success)
        {
          // A null throwable marks a false return rather than an exception; the log entry then has
          // no stack trace.
          logUnsuccessfulProcess(null, event, listener);
          allSuccess = false;
        }

      }
      catch (Throwable t)
      {
        ExceptionUtil.checkForThreadDeath(t);
        logUnsuccessfulProcess(t, event, listener);
        allSuccess = false;
      }
    }

    // An empty listener collection yields true.
    return allSuccess;
  }

  private void logUnsuccessfulProcess(Throwable t, ObjectLifecycleEvent event, ObjectLifecycleEventListener<E> listener)
  {
    StringBuilder errorMsg = new StringBuilder();
    errorMsg.append("Error dispatching an object lifecycle event to an object lifecycle event listener. \n");
    errorMsg.append("Listener: ");
    errorMsg.append(listener.getClass());
    errorMsg.append("\n");
    errorMsg.append(event);
    LogServiceFactory.getInstance().logError(errorMsg.toString(), t);
  }
}
