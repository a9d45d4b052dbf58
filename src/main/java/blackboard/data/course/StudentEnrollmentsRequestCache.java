package blackboard.data.course;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Use this class to cache the student enrollments on a per-request basis so multiple database requests
 * are not made to get enrollments during one page load.
 *
 */
public class StudentEnrollmentsRequestCache
{

  //********** constants **********

  private static final String STUDENT_ENROLLMENTS_LOOKUP_KEY = "StudentEnrollmentsLookup_";

  //********** member variables **********

  private Id _userId;
  /**
   * Never null after construction; may be the same list instance shared with other caches in the
   * request.
   */
  private List<CourseMembership> _memberships;

  //********** constructor **********

  /**
   * Constructor
   * @param userId User id of student we are building cache for
   */
  public StudentEnrollmentsRequestCache(Id userId) throws KeyNotFoundException, PersistenceException
  {
    _userId = userId;
    // Loading happens in the constructor, so construction may hit the database and throw.
    initMemberships();
  }

  //********** public methods **********

  /**
   * Indicates whether the logged on user is enrolled in a course.
   *
   * @param course the course
   *
   * @return true if the logged on user is enrolled in this course
   */
  public boolean isLoggedOnUserEnrolledInCourse(Course course)
  {
    // The loop does not stop at the first match; any available membership in the course makes this
    // true.
    boolean isLoggedOnUserEnrolledInCourse = false;

    // make sure the user has access to this course
    for (CourseMembership membership : _memberships)
    {
      // A membership that exists but is unavailable does not count as enrolled.
      if (course.getId().equals(membership.getCourseId()) && membership.getIsAvailable())
      {
        isLoggedOnUserEnrolledInCourse = true;
      }
    }

    return isLoggedOnUserEnrolledInCourse;
  }

  /**
   * Gets enrollments for student
   * @return enrollments for student
   */
  public List<CourseMembership> getEnrollments()
  {
    return _memberships;
  }

  //********** private methods **********

  /**
   * Loads the students enrollments from the request context, or from the database if not cached yet.
   */
  private void initMemberships() throws KeyNotFoundException, PersistenceException
  {

    String contextKey = getContextKey();
    // The cached list is shared by key across all instances in this context, so changes to it are
    // seen by every later reader.
    _memberships = (List<CourseMembership>)getContext().getAttribute(contextKey);
    if (_memberships == null)
    {

      CourseMembershipDbLoader loader = CourseMembershipDbLoader.Default.getInstance();
      _memberships = loader.loadByUserId(_userId);

      // don't cache nulls
      if (_memberships == null)
      {
        // An empty list is stored instead of null so the next lookup finds a cached value and
        // skips the database.
        _memberships = new ArrayList<CourseMembership>();
      }

      // cache the enrollments
      getContext().setAttribute(contextKey, _memberships);

    }

  }

  /**
   * Return the context
   * @return context
   */
  private Context getContext()
  {
    return ContextManagerFactory.getInstance().getContext();
  }

  /**
   * Builds the context key
   * @return string that will act as the context key for cached enrollments
   */
  private String getContextKey()
  {
    // The key is per user, so different users in one context get separate cache entries.
    return STUDENT_ENROLLMENTS_LOOKUP_KEY + _userId.toExternalString();
  }

}
