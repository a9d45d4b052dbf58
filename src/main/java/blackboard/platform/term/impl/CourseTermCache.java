/*
 * Process-wide cache of CourseTerm links that every CourseTermDAO instance shares. Besides the
 * base keys, each entry is also indexed by its course id, so a course's link can be found without
 * a query.
 */
package blackboard.platform.term.impl;

import blackboard.persist.AbstractObjectCache;
import blackboard.persist.Id;
import blackboard.platform.term.CourseTerm;

import java.util.List;

public class CourseTermCache extends AbstractObjectCache<CourseTerm>
{
  private static final CourseTermCache COURSE_TERM_CACHE = new CourseTermCache();

  private static final String CACHE_NAME = "courseTermCache";
  private static final String COURSEID_KEY_PREFIX = "courseId:";

  public static final CourseTermCache getInstance()
  {
    return COURSE_TERM_CACHE;
  }

  public CourseTerm getByCourseId(Id courseId)
  {
    // Looks up with the same prefix that getKeys adds; callers treat a null result as a miss and
    // fall back to the database.
    return getByKey(courseId.getExternalString(), COURSEID_KEY_PREFIX);
  }

  protected String getCacheName()
  {
    return CACHE_NAME;
  }

  protected List<String> getKeys(CourseTerm t)
  {
    List<String> keys = super.getKeys(t);

    if (t != null)
    {
      keys.add(COURSEID_KEY_PREFIX + t.getCourseId().getExternalString());
    }
    return keys;
  }
}
