package blackboard.platform.ui.strategy;

import blackboard.data.course.Course;
import blackboard.persist.PersistenceException;
import blackboard.platform.security.authentication.BbSecurityException;

import javax.servlet.http.HttpServletRequest;

/**
 * Rubric UI strategy.
 */
public interface RubricUiStrategy extends CourseUiStrategy
{
  /**
   * Get the return URL used to navigate out of the rubric UI.
   * 
   * @return
   */
  String getReturnUrl();

  boolean getBreadcrumbSkipCrossCourseMenu();
  
  /**
   * Get the environment used for breadcrumb and page navigation.
   * 
   * @return A string specifying the breadcrumb environment; currently valid values are "course" and
   *         'ctrl_panel'.
   */
  String getBreadcrumbEnvironment();
  
  void verifyRubricInCourse(String rubricId) throws PersistenceException, BbSecurityException;

  /**
   * Loads and initializes the appropriate RubricUiStrategy implementation.
   */
  public static final class Default
  {
    public static RubricUiStrategy getInstance(HttpServletRequest request, Course course,
        Operation operation)
    {
      // The first registered rubric extension that accepts the course wins. It is initialised with
      // the request and operation before callers see it.
      RubricUiStrategy strategy = (RubricUiStrategy) UiStrategyFactory.getInstance()
          .loadCourseStrategy("blackboard.platform.rubricUiStrategy", course);
      strategy.init(request, operation);
      return strategy;
    }
  }
}
