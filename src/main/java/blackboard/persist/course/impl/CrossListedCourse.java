/*
 * Reports whether a course is the child in a cross-listed pair. It loads the parent course record
 * lazily on the first isChild call and caches the result.
 */
package blackboard.persist.course.impl;

import blackboard.data.course.CourseCourse;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseCourseDbLoader;
import blackboard.platform.log.LogServiceFactory;

public class CrossListedCourse
{
  private Id _courseId;
  private boolean _isParentCourseLoaded;
  private CourseCourse _parentCourse;

  public CrossListedCourse(Id courseId)
  {
    _courseId = courseId;
  }

  public boolean isChild()
  {
    // The flag is set inside loadParentCourse, so a null result, whether from a missing parent or
    // a failure, is cached and never reloaded.
    if (!_isParentCourseLoaded)
    {
      _parentCourse = loadParentCourse();
    }

    // A loaded parent whose id is not valid also counts as not a child.
    return (_parentCourse != null) && (Id.isValid(_parentCourse.getId()));
  }

  private CourseCourse loadParentCourse()
  {
    _isParentCourseLoaded = true;

    try
    {
      return CourseCourseDbLoader.Default.getInstance().loadParent(_courseId);
    }
    catch (KeyNotFoundException ex)
    {
      // Having no parent is the normal non-child case, so it is not logged.
      return null;
    }
    catch (PersistenceException ex)
    {
      // Other persistence failures are logged and then treated as having no parent.
      LogServiceFactory.getInstance().logError(
          "Failed to load parent course for " + _courseId, ex);
    }
    return null;
  }
}
