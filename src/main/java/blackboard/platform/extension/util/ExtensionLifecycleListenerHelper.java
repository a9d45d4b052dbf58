/*
 * Delivers "extension registered" notifications to every extension of the
 * "blackboard.platform.extensionLifecycleListener" point. Delivery waits until the service
 * framework has started and firing is not suspended. Held events are queued in order and replayed
 * when serviceFrameworkStarted or resumeFiringEvents makes firing possible. Unregister events skip
 * the queue and the lock and are delivered at once. One shared instance is reached through
 * Factory.
 */
package blackboard.platform.extension.util;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.platform.extension.ExtensionLifecycleListener;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ExtensionLifecycleListenerHelper
{
  private ExtensionLifecycleListenerHelper()
  {
  }

  /**
   * The single instance is created eagerly when the class loads; the private constructor prevents
   * any other instance.
   */
  public static IFactory<ExtensionLifecycleListenerHelper> Factory = SingletonFactory
      .getFactory(new ExtensionLifecycleListenerHelper());


  /**
   * Example: a registration before serviceFrameworkStarted is queued, and the later
   * serviceFrameworkStarted call delivers it. If firing is suspended at that point, it waits
   * further until resumeFiringEvents.
   */
  public synchronized void fireExtensionRegisteredEvent(String extensionPoint, String extensionId)
  {
    if (canFireEvents())
      fireExtensionRegisteredEventNow(extensionPoint, extensionId);
    else
      _pendingNotifications.add(new PendingExtensionRegistered(extensionPoint, extensionId));
  }

  /**
   * Suspension affects only register events; fireExtensionUnregisteredEvent ignores it.
   */
  public synchronized void suspendFiringEvents()
  {
    _eventFiringSuspended = true;
  }

  public synchronized void resumeFiringEvents()
  {
    _eventFiringSuspended = false;
    // If the framework has not started yet, firePendingEvents returns without delivering, and the
    // queue is kept.
    firePendingEvents();
  }

  public synchronized void serviceFrameworkStarted()
  {
    _serviceInitDone = true;
    firePendingEvents();
  }

  private boolean canFireEvents()
  {
    return _serviceInitDone && !_eventFiringSuspended;
  }

  /**
   * Callers hold the lock, so the queue cannot change during the replay. It is cleared only after
   * every queued event has been passed to the listeners.
   */
  private void firePendingEvents()
  {
    if (!canFireEvents())
      return;

    for (PendingExtensionRegistered notification : _pendingNotifications)
    {
      fireExtensionRegisteredEventNow(notification._extensionPoint, notification._extensionId);
    }
    _pendingNotifications.clear();
  }

  private void fireExtensionRegisteredEventNow(String extensionPoint, String extensionId)
  {
    fireExtensionEvent(extensionPoint, extensionId, Event.Register);
  }

  private void fireExtensionEvent(String extensionPoint, String extensionId, Event event)
  {
    // Listeners are fetched from the registry on each event, so listeners registered later still
    // receive later events.
    Collection<ExtensionLifecycleListener> listeners = ExtensionRegistryFactory.getInstance()
        .getExtensions("blackboard.platform.extensionLifecycleListener");
    for (ExtensionLifecycleListener listener : listeners)
    {
      try
      {
        switch (event)
        {
        case Register:
          listener.extensionRegistered(extensionPoint, extensionId);
          break;
        case Unregister:
          listener.extensionUnregistered(extensionPoint, extensionId);
          break;
        }
      }
      catch (Throwable e)
      {
        ExceptionUtil.checkForThreadDeath(e);
        // A failing listener is logged with the extension id, and the loop moves on to the next
        // listener, so one failure does not block the others.
        LogServiceFactory.getInstance().logError(
            "ExtensionLifecycleListener failed for " + extensionId, e);
      }
    }
  }

  /**
   * Not synchronized and not gated: listeners are called immediately, even before the framework
   * has started.
   */
  public void fireExtensionUnregisteredEvent(String extensionPoint, String extensionId)
  {
    fireExtensionEvent(extensionPoint, extensionId, Event.Unregister);
  }

  private enum Event
  {
    Register, Unregister
  }

  private static class PendingExtensionRegistered
  {
    public PendingExtensionRegistered(String extensionPoint, String extensionId)
    {
      _extensionPoint = extensionPoint;
      _extensionId = extensionId;
    }

    protected final String _extensionPoint;
    protected final String _extensionId;
  }

  /**
   * Guarded by this object's lock through the synchronized public methods. It holds only register
   * events, in arrival order.
   */
  private final List<PendingExtensionRegistered> _pendingNotifications = new ArrayList<PendingExtensionRegistered>();
  private boolean _eventFiringSuspended;
  private boolean _serviceInitDone;

}
