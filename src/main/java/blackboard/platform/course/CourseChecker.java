package blackboard.platform.course;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.course.CourseDbLoader;
import blackboard.platform.context.Context;
import blackboard.platform.log.LogServiceFactory;

/**
 * CourseChecker Helper class to use fluent interface to determine/check course instance. How to use:
 * CourseChecker.getInstance(context).isNormalCourse() CourseChecker.getInstance(context).isOrganization()
 * CourseChecker.getInstance(context).isSystemCourse()
 */
public class CourseChecker
{
  private Course _course = null;
  private Id _courseId = null;

  /**
   * Constructor
   * 
   * @param course
   * @param courseId
   */
  private CourseChecker(Course course, Id courseId)
  {
    this._course = course;
    this._courseId = courseId;
  }

  /**
   * Get instance from context
   * 
   * @param context context with course or course id
   * @return CourseChecker instance
   */
  public static final CourseChecker getInstance(Context context)
  {
    // Uses only the Course held by the context; if it has none, every check returns false, since
    // no ID fallback is given.
    return new CourseChecker(context.getCourse(), null);
  }

  /**
   * Get instance from course.
   * 
   * @param course Course object
   * @return CourseChecker instance
   */
  public static final CourseChecker getInstance(Course course)
  {
    return new CourseChecker(course, null);
  }

  /**
   * Get instance from course id
   * 
   * @param courseId Course id
   * @return CourseChecker instance
   */
  public static final CourseChecker getInstance(Id courseId)
  {
    return new CourseChecker(null, courseId);
  }

  /**
   * Check if course is normal course
   * 
   * @return normal course true other wise false
   */
  public boolean isNormalCourse()
  {
    return checkServiceLevel(Course.ServiceLevel.FULL);
  }

  /**
   * Check if course is organization
   * 
   * @return organization true other wise false
   */
  public boolean isOrganization()
  {
    return checkServiceLevel(Course.ServiceLevel.COMMUNITY);
  }

  /**
   * Check if course is system course
   * 
   * @return system course true other wise false
   */
  public boolean isSystemCourse()
  {
    return checkServiceLevel(Course.ServiceLevel.SYSTEM);
  }

  /**
   * Helper method to check course service level.
   * 
   * @param serviceLevel course service level
   * @return true matched otherwise false.
   */
  private boolean checkServiceLevel(Course.ServiceLevel serviceLevel)
  {
    Course course = getCourse();
    if (course != null)
    {
      // Service levels are exclusive, so at most one of the is... checks can be true for a course.
      return (course.getServiceLevelType() == serviceLevel);
    }
    return false;
  }

  /**
   * Helper method to get course instance. With fallback lazy load.
   * 
   * @return Course instance
   */
  private Course getCourse()
  {
    if (_course != null)
    {
      return _course;
    }
    else if (Id.isValid(_courseId))
    {
      try
      {
        // The loaded course is stored in _course, so later checks on this instance skip the DB. A
        // failed load is not stored and is retried on the next check.
        _course = CourseDbLoader.Default.getInstance().loadById(_courseId);
        return _course;
      }
      catch (Exception e)
      {
        LogServiceFactory.getInstance().logWarning("Unable to load specified course.", e);
        // A load failure is logged and reported as "no course", so every check returns false
        // instead of throwing.
        return null;
      }
    }
    // Reached when neither a course nor a valid ID was given; all checks then return false.
    return null;
  }
}
