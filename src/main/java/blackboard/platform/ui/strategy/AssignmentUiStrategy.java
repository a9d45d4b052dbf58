package blackboard.platform.ui.strategy;

import blackboard.data.course.Course;
import blackboard.persist.Id;

import javax.servlet.http.HttpServletRequest;

/**
 * Assignment UI strategy.
 */
public interface AssignmentUiStrategy extends CourseUiStrategy
{
  /**
   * Get the environment used for breadcrumb and page navigation.
   * 
   * @return A string specifying the breadcrumb environment; currently valid values are "course"
   *         and 'ctrl_panel'.
   */
  String getBreadcrumbEnvironment();

  boolean getBreadcrumbSuppressContentHierarchy();

  boolean getBreadcrumbSkipCrossCourseMenu();

  /**
   * Get the return URL used to navigate out of the assignment UI. For most deployments this is
   * identical to PlugInUtil.getEditableContentReturnURL().
   * 
   * @param targetContentId
   *          The unique ID of the target content
   * @return
   */
  String getReturnUrl(Id targetContentId);

  /**
   * Determine if the due date row should be rendered on the assignment admin pages.
   * 
   * @return
   */
  boolean getShouldRenderDueDate();

  /**
   * Determine if the recipients rows should be rendered on the assignment admin pages.
   * 
   * @return
   */
  boolean getShouldRenderRecipients();
  
  /**
   * Returns the file picker mode using the enum values defined in FilePickerConstants, 
   * specifically the Mode and Context enums.
   * @return
   */
  String getFilePickerMode();

  /**
   * Loads and initializes the appropriate AssignmentUiStrategy implementation.
   */
  public static final class Default
  {
    /**
     * Returns the first extension registered under the assignment point whose canHandle accepts
     * the course. The cast throws ClassCastException if that extension is not an
     * AssignmentUiStrategy.
     */
    public static AssignmentUiStrategy getInstance(HttpServletRequest request, Course course,
        Operation operation)
    {
      AssignmentUiStrategy strategy = (AssignmentUiStrategy) UiStrategyFactory.getInstance()
          .loadCourseStrategy("blackboard.platform.assignmentUiStrategy", course);
      // init has to run before the strategy is returned, because checkEntitled and getRequest use
      // the request stored there. A null from the factory makes this call throw
      // NullPointerException.
      strategy.init(request, operation);
      return strategy;
    }
  }
}
