package blackboard.data.course;

import blackboard.platform.extension.service.ExtensionRegistryFactory;

import java.util.Collection;

/**
 * Finds the handler that queues course copy tasks; the copy engine is an extension
 * ("blackboard.platform.courseCloneQueueOperationHandler").
 */
public final class CourseCloneQueueOperationHandlerFactory
{
  public static final String EXTENSION_POINT = "blackboard.platform.courseCloneQueueOperationHandler";

  /**
   * Queues course copies.
   */
  public interface CourseCloneQueueOperationHandler
  {
    /**
     * Queues an exact copy of the source course into the target course.
     *
     * @param includeEnrollments whether the memberships are copied too
     */
    public void queueExactCopyCloneTask(Course source, Course target, boolean includeEnrollments) throws Exception;
  }

  private CourseCloneQueueOperationHandlerFactory()
  {
  }

  /**
   * @throws IllegalStateException when no copy engine is installed
   */
  public static CourseCloneQueueOperationHandler getInstance()
  {
    // Looks the extensions up on every call; nothing is cached.
    Collection<CourseCloneQueueOperationHandler> handlers = ExtensionRegistryFactory.getInstance().getExtensions(EXTENSION_POINT);
    // A null result and an empty one both mean that no engine is installed.
    if (handlers == null || handlers.isEmpty())
    {
      throw new IllegalStateException("No course copy engine is installed");
    }
    // With several engines registered, whichever one the collection yields first is used.
    return handlers.iterator().next();
  }
}
