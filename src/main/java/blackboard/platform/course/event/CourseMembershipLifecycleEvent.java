/*
 * Carries a course membership lifecycle event in typed form: the creation time and event type go
 * into the fields inherited from BaseLifecycleEvent, and the course and user ids are kept here.
 * Unlike the registry event, both ids can be replaced after construction through the setters.
 */
package blackboard.platform.course.event;

import blackboard.persist.Id;
import blackboard.platform.lifecycle.event.BaseLifecycleEvent;

import java.util.Calendar;

public class CourseMembershipLifecycleEvent extends BaseLifecycleEvent
{
  public CourseMembershipLifecycleEvent(Calendar  dateCreated,
                                        EventType eventType,
                                        Id        courseId,
                                        Id        userId)
  {
    _dateCreated = dateCreated;
    _eventType   = eventType;
    _courseId    = courseId;
    _userId      = userId;
  }

  public Id getCourseId()
  {
    return _courseId;
  }

  public void setCourseId(Id courseId)
  {
    this._courseId = courseId;
  }

  public Id getUserId()
  {
    return _userId;
  }

  public void setUserId(Id userId)
  {
    this._userId = userId;
  }

  private Id _courseId;
  private Id _userId;
}
