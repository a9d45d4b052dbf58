/*
 * A plain holder that pairs a group's id and name with its course's id and name; TaskManager
 * returns it as the value in maps keyed by Id.
 */
package blackboard.persist.task;

import blackboard.persist.Id;

/**
 * The group, and its course, that a group task belongs to, with their names.
 */
public class CourseGroupTaskInfo
{
  /**
   * Each field stays null until its setter fills it.
   */
  private Id _groupId;
  private String _groupName;
  private Id _courseId;
  private String _courseName;

  public Id getGroupId()
  {
    return _groupId;
  }

  public void setGroupId( Id groupId )
  {
    _groupId = groupId;
  }

  public String getGroupName()
  {
    return _groupName;
  }

  public void setGroupName( String groupName )
  {
    _groupName = groupName;
  }

  public Id getCourseId()
  {
    return _courseId;
  }

  public void setCourseId( Id courseId )
  {
    _courseId = courseId;
  }

  public String getCourseName()
  {
    return _courseName;
  }

  public void setCourseName( String courseName )
  {
    _courseName = courseName;
  }
}
