package blackboard.platform.modulepage;

import blackboard.data.course.Group;
import blackboard.db.Transaction;

/**
 * Creates the modules tab (group space) of a group.
 */
public interface GroupModulePageManager
{
  /**
   * Creates a course-scoped modules tab with a two-column layout for the group and stores its id
   * on the group.
   */
  @Transaction
  void createPage(Group group);
}
