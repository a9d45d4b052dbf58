package blackboard.platform.contentsystem.event;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.persist.Id;
import blackboard.platform.events.BaseEventManager;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.ExceptionUtil;

import java.util.Collection;

/**
 * Content Resource lifecycle listener <tt>Extension</tt> processor.
 * <p>
 * This class allows for processing of Content Resource lifecycle activities by listeners registered via Plugin extensions of
 * type "blackboard.platform.contentResourceLifecycleEventListener".
 * <p style="color: red;"><b>Warning:</b> Listeners are executed synchronously and without initiating a new transaction.
 * </p>
 *
 */
public class ContentResourceLifecycleEventManager extends BaseEventManager<ContentResourceLifecycleEventListener>
{
  /**
   * Only selects which listener callback fireEvent invokes; adding a constant also needs a case in
   * the switch, or the default branch silently drops the event.
   */
  private enum EventType
  {
    Created,
    Updated,
    Removed,
    Linked,
    Unlinked
  };

  /**
   * Factory instance to obtain a <tt>ContentResourceLifecycleEventManager</tt>
   */
  public static final IFactory<ContentResourceLifecycleEventManager> Factory = SingletonFactory.getFactory(new ContentResourceLifecycleEventManager());

  /**
   * Singletons only
   */
  ContentResourceLifecycleEventManager() {}

  /**
   * Notify listeners to process a resource link event.
   *
   * @param resourceId
   *          PermanentId of the resource being linked.
   */
  public void fireLinked(String resourceId, Id courseId)
  {
    // Events with a null resource id are dropped by fireEvent before any listener runs.
    fireEvent(resourceId, courseId, EventType.Linked);
  }

  /**
   * Notify listeners to process a resource unlink event.
   *
   * @param resourceId
   *          PermanentId of the resource being unlinked.
   */
  public void fireUnlinked(String resourceId, Id courseId)
  {
    fireEvent(resourceId, courseId, EventType.Unlinked);
  }

  /**
   * Notify listeners to process a resource creation event.
   *
   * @param resourceId
   *          PermanentId of the created resource.
   */
  public void fireCreated(String resourceId, Id courseId)
  {
    fireEvent(resourceId, courseId, EventType.Created);
  }

  /**
   * Notify listeners to process a resource update event.
   *
   * @param resourceId
   *          PermanentId of the updated resource.
   */
  public void fireUpdated(String resourceId, Id courseId)
  {
    fireEvent(resourceId, courseId, EventType.Updated);
  }

  /**
   * Notify listeners to process a resource removal event.
   *
   * @param resourceId
   *          PermanentId of the deleted resource.
   */
  public void fireRemoved(String resourceId, Id courseId)
  {
    fireEvent(resourceId, courseId, EventType.Removed);
  }

  /**
   * Helper method handling the firing of a Content Resource lifecycle event.
   *
   * @param resourceId
   * @param eventType
   */
  private void fireEvent(String resourceId, Id courseId, final EventType eventType)
  {
    // A null resource id is ignored without error, so no listener ever sees a null resourceId;
    // courseId may still be null.
    if(null == resourceId)
    {
      return;
    }
    // Listeners run one after another on the caller's thread, in the order getHandlers returns
    // them.
    final Collection<ContentResourceLifecycleEventListener> listeners = getHandlers();
    for(ContentResourceLifecycleEventListener listener : listeners)
    {
      // Each listener gets its own try so one failing listener does not stop the others or reach
      // the caller.
      try
      {
        switch(eventType)
        {
          case Created:
            listener.resourceCreated(resourceId, courseId);
            break;
          case Updated:
            listener.resourceUpdated(resourceId, courseId);
            break;
          case Removed:
            listener.resourceRemoved(resourceId, courseId);
            break;
          case Linked:
            listener.resourceLinked(resourceId, courseId);
            break;
          case Unlinked:
            listener.resourceUnlinked(resourceId, courseId);
            break;
          default:
            break;
        }
      }
      catch(Throwable e)
      {
        // Lets a ThreadDeath propagate instead of being logged and swallowed with ordinary
        // failures.
        ExceptionUtil.checkForThreadDeath(e);
        // courseId is optional here, so it is guarded before toExternalString to keep the error
        // logging itself from throwing.
        String courseIdStr = courseId == null ? "null" : courseId.toExternalString();
        String msg = String.format("Listener failed for course %s, resource ID %s", courseIdStr, resourceId);
        LogServiceFactory.getInstance().logError(msg, e);
      }
    }
  }

  /**
   * Ties this manager to the extension point declared on the listener interface, so plugins
   * register under that one id.
   */
  @Override
  protected String getExtensionName()
  {
    return ContentResourceLifecycleEventListener.EXTENSION_POINT;
  }
}
