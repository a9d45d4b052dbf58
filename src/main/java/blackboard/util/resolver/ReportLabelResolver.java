package blackboard.util.resolver;

import blackboard.data.course.Course;

/**
 * Resolves <code>@X@report_label.course@X@</code> to the name of the course reports are run for.
 */
public class ReportLabelResolver implements ResolverComponent
{
  private final Course _course;

  public ReportLabelResolver( Course course )
  {
    _course = course;
  }

  public String[] getKeys()
  {
    return new String[] { "report_label" };
  }

  public String resolve( String method, String[] attributes )
  {
    // Only "course" in any case resolves, to the course title; with no course the variable stays
    // as written.
    return _course != null && "course".equalsIgnoreCase( method ) ? _course.getTitle() : null;
  }
}
