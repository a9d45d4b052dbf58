package blackboard.platform.ui.strategy;

import blackboard.data.course.Course;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.log.LogServiceFactory;

import java.util.Collection;

/**
 * Simple factory class that handles logic for returning the appropriate UI Strategies. Admins
 * should NEVER have to call these classes directly. Clients should use the accessors on the
 * specific interface implementations.
 *
 */
public class UiStrategyFactory
{
  private UiStrategyFactory() { }

  /**
   * Each call returns a new instance. The factory holds no state, so there is nothing to share
   * between instances.
   */
  public static final UiStrategyFactory getInstance() {
    return new UiStrategyFactory();
  }

  /**
   * Load the UiStrategy contribution
   * @param <T>
   * @param extensionPoint
   * @return UiStrategy object registered to the provided extension point
   */
  public <T extends UiStrategy> T loadStrategy(String extensionPoint) {
    // Registry failures are logged, not rethrown, so callers must handle a null result. The cast
    // is unchecked, so a type mismatch surfaces at the caller's assignment.
    T extension = null;
    try {
      extension = (T) ExtensionRegistryFactory.getInstance().getExtension(extensionPoint);
    } catch (Exception e) {
      LogServiceFactory.getInstance().logError("Failed to load UiStrategy extension.", e);
    }
    return extension;
  }

  /**
   * Load the CourseUiStrategy contribution appropriate for the given course
   * @param <T>
   * @param extensionPoint
   * @param data
   * @return CourseUiStrategy object registered to the provided extension point that can handle the provided course.
   */
  public <T extends CourseUiStrategy> T loadCourseStrategy(String extensionPoint, Course data) {
    T extension = null;
    try {
      Collection<T> extensions = ExtensionRegistryFactory.getInstance().getExtensions(extensionPoint);
      // Registry order decides which strategy wins when several accept the same course. Iteration
      // stops at the first match.
      for (T strategy : extensions) {
        if (strategy.canHandle(data)) {
          extension = strategy;
          break;
        }
      }
    } catch (Exception e) {
      LogServiceFactory.getInstance().logError("Failed to load CourseUiStrategy extensions.", e);
    }
    // Null if no extension accepts the course or the lookup failed.
    return extension;
  }

}
