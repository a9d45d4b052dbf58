/*
 * Reports each course or organization placed in a term as a required reference to that term,
 * labelled with a localized type name. The labels are read from the course bundle once, at
 * construction. getReferences asks the TermManager for the term's courses and wraps each one in a
 * SimpleTermReference.
 */
package blackboard.platform.term.impl;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.term.TermManager;
import blackboard.platform.term.TermManagerFactory;
import blackboard.platform.term.TermUsageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CourseTermUsageManager implements TermUsageManager
{
  public CourseTermUsageManager()
  {
    final BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("course");
    _courseTypeLabel = bundle.getString("service.level.F");
    _organizationTypeLabel = bundle.getString("service.level.C");

    _termManager = TermManagerFactory.getInstance();
  }

  @Override
  public List<TermReference> getReferences(Id termId)
  {
    final List<Course> courses = _termManager.loadCoursesInTerm(termId);

    final List<TermReference> termReferences;

    if ((courses == null) || (courses.isEmpty()))
    {
      // Null and empty course lists both yield an immutable empty list.
      termReferences = Collections.emptyList();
    }
    else
    {
      termReferences = new ArrayList<TermReference>();

      for (final Course course : courses)
      {
        // SimpleTermReference rejects an empty key, type or label, so a course with an empty title
        // makes this call throw IllegalArgumentException.
        termReferences.add(new SimpleTermReference(termId, course.getCourseId(), (course.isOrganization() ? _organizationTypeLabel : _courseTypeLabel), course.getTitle(), true));
      }
    }
    return termReferences;
  }

  private final String _courseTypeLabel;
  private final String _organizationTypeLabel;
  private final TermManager _termManager;
}
