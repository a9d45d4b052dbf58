/*
 * Declares task operations: creating course, group and personal tasks, deleting them in a course,
 * group or user scope, changing a user's status on a task, and looking up group and course names.
 */
package blackboard.persist.task;

import blackboard.data.task.Task;
import blackboard.data.task.TaskProgress.Status;
import blackboard.persist.Id;

import java.util.Map;

/**
 * Creates, deletes and tracks course, group and personal tasks.
 */
public interface TaskManager
{
  public void createCourseTask(Task newTask);
  public void deleteCourseTask(Id taskId, Id courseId);
  public void deleteGroupTask(Id taskId, Id groupId);
  public void deleteUserTask(Id taskId, Id userId);
  public boolean changeTaskStatus(Id userId, Id taskId, Status status);
  public boolean changeGroupTaskStatus(Id userId, Id taskId, Id groupId, Status status);
  public void createPersonalTask(Task task);
  public void createGroupTask(Task task);
  public Map<Id, String> getUpdaterNamesByUserId(Id groupId);
  /**
   * Both lookups return CourseGroupTaskInfo values keyed by Id, one starting from a course user id
   * and the other from a user id.
   */
  public Map<Id, CourseGroupTaskInfo> getTaskGroupInfoByIdForCourseUser(Id courseUserId, boolean includeCompleted);
  public Map<Id, CourseGroupTaskInfo> getTaskGroupInfoByIdForUser(Id userId, boolean includeCompleted);
}
