/*
 * Gives the course_role variable's value for the method id: the role identifier of the current
 * context's course membership, but only when that membership belongs to the course passed in.
 */
package blackboard.util.resolver;

import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.platform.context.ContextManagerFactory;

/**
 * Resolves <code>@X@course_role.id@X@</code> to the role of the context user in the course.
 */
public class CourseRoleResolver implements ResolverComponent
{
  private final Course _course;

  public CourseRoleResolver( Course course )
  {
    _course = course;
  }

  public String[] getKeys()
  {
    return new String[] { "course_role" };
  }

  public String resolve( String method, String[] attributes )
  {
    CourseMembership membership = ContextManagerFactory.getInstance().getContext().getCourseMembership();
    // A null course or membership, another method, or another course's membership yields null, so
    // the variable stays as written.
    if ( _course == null || membership == null || !"id".equalsIgnoreCase( method )
         || !_course.getId().equals( membership.getCourseId() ) )
    {
      return null;
    }
    return membership.getRole().getIdentifier();
  }
}
