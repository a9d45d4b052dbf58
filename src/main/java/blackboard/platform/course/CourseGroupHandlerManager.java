package blackboard.platform.course;

import blackboard.platform.extension.service.ExtensionRegistryFactory;

import java.util.Collection;

/**
 * Finds the group tool handlers registered as extensions: the lifecycle handlers told of group
 * changes and the single-grade handlers of group tools.
 */
public final class CourseGroupHandlerManager
{
  /** Extension point of the {@link CourseGroupToolSingleGradeHandler}s. */
  public static final String GRADE_HANDLER_EXTENSION_POINT = "blackboard.platform.courseGroupToolSingleGradeHandler";

  /**
   * Holds no state of its own; all handlers come from the extension registry.
   */
  private static final CourseGroupHandlerManager INSTANCE = new CourseGroupHandlerManager();

  private CourseGroupHandlerManager()
  {
  }

  public static CourseGroupHandlerManager get()
  {
    return INSTANCE;
  }

  public Collection<CourseGroupLifecycleHandler> getLifecycleHandlers()
  {
    // Asks the extension registry on each call; the result is not cached here.
    return ExtensionRegistryFactory.getInstance().getExtensions(CourseGroupLifecycleHandler.EXTENSION_POINT);
  }

  /**
   * The grade handler of the tool, or null when the tool keeps no grades.
   */
  public CourseGroupToolSingleGradeHandler getGradeHandler(String toolHandle)
  {
    Collection<CourseGroupToolSingleGradeHandler> handlers =
        ExtensionRegistryFactory.getInstance().getExtensions(GRADE_HANDLER_EXTENSION_POINT);
    for (CourseGroupToolSingleGradeHandler handler : handlers)
    {
      // The first handler with a matching handle wins, so any later duplicates are never returned.
      // A null toolHandle matches nothing.
      if (handler.getToolHandle().equals(toolHandle))
      {
        return handler;
      }
    }
    return null;
  }
}
