/*
 * Declares an extension, found under a constant key, that is asked to copy one course role to
 * another.
 */
package blackboard.platform.role;

import blackboard.platform.security.CourseRole;

public interface CourseRoleManagerExtension
{
  static final String COURSE_ROLE_MANAGER_EXTENSION = "blackboard.platform.courseRoleManager";

  void courseRoleCopy(CourseRole fromCourseRole, CourseRole toCourseRole);
}
