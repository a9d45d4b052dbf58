/*
 * Supplies no-op defaults for group lifecycle events, with creation routed through update, so a
 * subclass that overrides only the update hook also reacts to groups created either way.
 */
package blackboard.platform.course;

import blackboard.data.course.Group;
import blackboard.persist.Id;

public abstract class AbstractCourseGroupLifecycleHandler implements CourseGroupLifecycleHandler
{
  @Override
  public String getToolHandle()
  {
    return null;
  }

  @Override
  public void handleGroupUpdated(Group group)
  {
    // Empty default handler
  }

  @Override
  public void handleGroupCreated(Group group)
  {
    handleGroupUpdated(group);
  }

  @Override
  public void handleGroupCreatedByCX(Group group)
  {
    // CX-created groups fall through to handleGroupCreated, then to handleGroupUpdated.
    handleGroupCreated(group);
  }

  @Override
  public void handleGroupDeleted(Id groupId, Id courseId, boolean shouldDeleteGradeCenterColumn)
  {
    // Empty default handler
  }
}
