package blackboard.platform.contentsystem.event;

import blackboard.persist.Id;

/**
 * Base listener with empty implementations of all Content Resource lifecycle callbacks. Subclasses override only the
 * events they are interested in.
 *
 */
public abstract class AbstractContentResourceLifecycleEventListener implements ContentResourceLifecycleEventListener
{
  /**
   * Stub. See ContentResourceLifecycleEventListener.
   */
  @Override
  public void resourceCreated(String resourceId, Id courseId) {}

  /**
   * Stub. See ContentResourceLifecycleEventListener.
   */
  @Override
  public void resourceUpdated(String resourceId, Id courseId) {}

  /**
   * Stub. See ContentResourceLifecycleEventListener.
   */
  @Override
  public void resourceRemoved(String resourceId, Id courseId) {}

  /**
   * Stub. See ContentResourceLifecycleEventListener.
   */
  @Override
  public void resourceLinked(String resourceId, Id courseId) {}

  /**
   * Stub. See ContentResourceLifecycleEventListener.
   */
  @Override
  public void resourceUnlinked(String resourceId, Id courseId) {}
}
