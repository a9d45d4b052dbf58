/*
 * Supplies the default assignment page settings for normal courses and organizations. It grants
 * access only to users holding the modify-course-content entitlement and returns fixed breadcrumb,
 * rendering and file picker values.
 */
package blackboard.platform.ui.strategy.impl;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.platform.course.CourseChecker;
import blackboard.platform.course.CourseEntitlement;
import blackboard.platform.plugin.PlugInUtil;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.ui.strategy.AssignmentUiStrategy;
import blackboard.platform.ui.strategy.BaseUiStrategy;

/**
 * The default assignment UI design.
 */
public class DefaultAssignmentUiStrategy extends BaseUiStrategy implements AssignmentUiStrategy
{
  /**
   * The factory returns the first registered strategy whose check passes, so any other course type
   * falls through to a later strategy or to null.
   */
  @Override
  public boolean canHandle(Course course) {
    CourseChecker checker = CourseChecker.getInstance(course);
    return checker.isNormalCourse() || checker.isOrganization();
  }

  @Override
  public boolean isEntitled() {
     // Replaces the base class's refusal, so the inherited checkEntitled throws only when this
     // entitlement is missing.
     return SecurityUtil.userHasEntitlement(CourseEntitlement.MODIFY_COURSE_CONTENT
         .getEntitlementUid());
  }

  @Override
  public String getBaseNavigationItem() { return null; }

  @Override
  public String getParentNavigationItem() { return null; }

  @Override
  public String getBreadcrumbEnvironment() {
    return "ctrl_panel";
  }

  @Override
  public boolean getBreadcrumbSuppressContentHierarchy() {
    return false;
  }

  @Override
  public boolean getBreadcrumbSkipCrossCourseMenu() {
    return false;
  }

  @Override
  public String getReturnUrl(Id targetContentId)
  {
    // The course id comes from the current platform context, not from the request given to init.
    return PlugInUtil.getEditableContentReturnURL(targetContentId, getContext().getCourseId());
  }

  @Override
  public boolean getShouldRenderDueDate() {
    return true;
  }

  @Override
  public boolean getShouldRenderRecipients() {
    return true;
  }
  
  @Override
  public String getFilePickerMode() {
    return "LOCAL_OR_CS_FILE";
  }
}
