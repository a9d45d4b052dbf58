package blackboard.platform.course;

import blackboard.data.course.Group;
import blackboard.persist.Id;

/**
 * Implement this interface if you need to register an extension that will be notified of creation, update and deletion of a group.
 *  
 */
public interface CourseGroupLifecycleHandler
{
  /**
   * Key under which handler implementations are registered as extensions.
   */
  public static final String EXTENSION_POINT = "blackboard.platform.courseGroupLifecycleHandler";

  public String getToolHandle();
  
  public void handleGroupUpdated(Group group);
  
  public void handleGroupCreated(Group group);
  
  public void handleGroupCreatedByCX(Group group);
  
  /**
   * Only ids are passed because the group is being deleted; fromTool tells where the deletion came
   * from.
   */
  public void handleGroupDeleted(Id groupId, Id courseId, boolean fromTool);
  
}
