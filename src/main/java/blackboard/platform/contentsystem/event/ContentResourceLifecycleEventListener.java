package blackboard.platform.contentsystem.event;

import blackboard.persist.Id;
import blackboard.platform.events.EventHandler;

/**
 * Content Resource lifecycle event listener interface. Can be used for processing of Content Resource lifecycle
 * activities.
 *
 */
public interface ContentResourceLifecycleEventListener extends EventHandler
{
  /**
   * The Plugin XML extension point identifier for <tt>ContentResourceLifecycleEventListener</tt> extensions.
   */
  public static final String EXTENSION_POINT = "blackboard.platform.contentResourceLifecycleEventListener";

  /**
   * A new Content Resource has been created.
   * 
   * @param resourceId
   *          PermanentId of the created resource.
   * @param courseId
   *          Id of the course.
   */
  public void resourceCreated(String resourceId, Id courseId);

  /**
   * A Content Resource has been updated.
   * 
   * @param resourceId
   *          PermanentId of the updated resource.
   * @param courseId
   *          Id of the course.
   */
  public void resourceUpdated(String resourceId, Id courseId);

  /**
   * A Content Resource has been removed.
   * 
   * @param resourceId
   *          PermanentId of the removed resource.
   * @param courseId
   *          Id of the course.
   */
  public void resourceRemoved(String resourceId, Id courseId);

  /**
   * A Content Resource has been linked to a course.
   * 
   * @param resourceId
   *          PermanentId of the resource being linked.
   * @param courseId
   *          Id of the course.
   */
  public void resourceLinked(String resourceId, Id courseId);

  /**
   * A Content Resource has been unlinked from a course.
   * 
   * @param resourceId
   *          PermanentId of the resource being unlinked.
   * @param courseId
   *          Id of the course.
   */
  public void resourceUnlinked(String resourceId, Id courseId);
}
