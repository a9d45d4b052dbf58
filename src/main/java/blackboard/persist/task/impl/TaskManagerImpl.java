/*
 * Creates, deletes and changes the status of tasks, writing task rows through TaskDbPersister and
 * TaskProgressDbPersister and running direct SQL over tasks, tasks_users and the course and group
 * membership tables. Course tasks get a tasks_users progress row for each course_users row whose
 * role is not 'U'. Personal tasks get one row for the creator, and group tasks get none because
 * their status is kept on the tasks row. Checked persistence and validation failures are rethrown
 * as RuntimeException. The lookup methods build maps keyed by updater id or group id from query
 * rows.
 */
package blackboard.persist.task.impl;

import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.data.course.Group;
import blackboard.data.task.Task;
import blackboard.data.task.TaskProgress;
import blackboard.data.task.TaskProgress.Status;
import blackboard.data.user.User;
import blackboard.db.BbDatabase;
import blackboard.db.DbType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.task.CourseGroupTaskInfo;
import blackboard.persist.task.TaskDbPersister;
import blackboard.persist.task.TaskManager;
import blackboard.persist.task.TaskProgressDbPersister;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.LocaleManagerFactory;

import java.util.HashMap;
import java.util.Map;

public class TaskManagerImpl implements TaskManager
{
  /**
   * This form is used on databases without auto-increment keys: %s is replaced by the tasks_users
   * sequence next-value expression so each copied row gets its own pk1.
   */
  private static final String TASK_PROGRESS_CREATE_WITH_PK =
      "INSERT INTO tasks_users (pk1, users_pk1, tasks_pk1, status) " +
      "(SELECT %s, users_pk1, ?, 'N' FROM course_users WHERE crsmain_pk1 = ?  and role != 'U')";

  /**
   * Both forms give one tasks_users row per course_users row of the course whose role is not 'U',
   * with status 'N', the code TaskDbMap binds to NOT_STARTED.
   */
  private static final String TASK_PROGRESS_CREATE =
      "INSERT INTO tasks_users (users_pk1, tasks_pk1, status) " +
      "(SELECT users_pk1, ?, 'N' FROM course_users WHERE crsmain_pk1 = ? and role != 'U')";

  /**
   * @see blackboard.persist.task.TaskManager#createCourseTask(Task)
   */
  public void createCourseTask(Task newTask)
  {
    if (newTask.getType() != Task.Type.COURSE)
    {
      throw new IllegalArgumentException("Task is not a course task");
    }
    
    try
    {
      // Create the task first
      TaskDbPersister.Default.getInstance().persist(newTask);
      
      // Register the resource links embedded in the task description
      ContentSystemServiceExFactory.getInstance().getResourceLinkManager().registerEmbeddedResourceLinks(newTask.getCourseId(), newTask.getId(), newTask.getDescription());
      
      // Determine if we need to specify the primary key of the task_users table to insert
      DbType dbType = BbDatabase.getDefaultInstance().getType();
      
      // Example: on a database with auto-increment keys the plain TASK_PROGRESS_CREATE is used;
      // otherwise the pk form gets the tasks_users sequence expression spliced in.
      String sql = (dbType.getProperties().usesAutoIncrementPrimaryKeys()) ?
          TASK_PROGRESS_CREATE
          : String.format(TASK_PROGRESS_CREATE_WITH_PK, dbType.getDML().sequenceNextVal("tasks_users"));

      // Default status to not started for every course user whose role is not 'U'
      JdbcQueryHelper createUserTasks = new JdbcQueryHelper(sql, false);
      // The first placeholder is the tasks_pk1 value in the select list and the second is the
      // crsmain_pk1 filter, so the order of these two calls matters.
      createUserTasks.setId(1, newTask.getId());
      createUserTasks.setId(2, newTask.getCourseId());
      createUserTasks.executeUpdate();
    }
    catch (PersistenceException | ValidationException e)
    {
      throw new RuntimeException(e);
    }
  }
  
  /**
   * @see blackboard.persist.task.TaskManager#deleteCourseTask(Id, Id)
   */
  public void deleteCourseTask(Id taskId, Id courseId)
  {
    try
    {
      TaskDbPersister.Default.getInstance().safeCourseTaskDelete(taskId, courseId);
      // Resource links are unregistered only if the delete statements returned without throwing.
      ContentSystemServiceExFactory.getInstance().getResourceLinkManager().unregisterResourceLinks(courseId, taskId);
    }
    catch (PersistenceException e)
    {
      throw new RuntimeException(e);
    }
  }
  
  /**
   * @see TaskManager#deleteGroupTask(Id, Id)
   */
  public void deleteGroupTask(Id taskId, Id groupId)
  {
    try
    {
      TaskDbPersister.Default.getInstance().safeGroupTaskDelete(taskId, groupId);
    }
    catch (PersistenceException e)
    {
      throw new RuntimeException(e);
    }
  }
  
  /**
   * @see TaskManager#deleteUserTask(Id, Id)
   */
  public void deleteUserTask(Id taskId, Id userId)
  {
    try
    {
      TaskDbPersister.Default.getInstance().safeUserTaskDelete(taskId, userId);
    }
    catch (PersistenceException e)
    {
      throw new RuntimeException(e);
    }
  }

  /**
   * Status is stored as the first character of Status.getName(), which relies on each name
   * starting with the letter TaskDbMap binds it to.
   */
  public boolean changeTaskStatus(Id userId, Id taskId, Status status)
  {
    // Try to update a user task first.
    JdbcQueryHelper updateStatus = new JdbcQueryHelper("update tasks_users set status = ? where users_pk1 = ? and tasks_pk1 = ?");

    updateStatus.setString(1, status.getName().substring(0, 1));
    updateStatus.setId(2, userId);
    updateStatus.setId(3, taskId);

    // A changed row means the user had a progress row for this task, whether course or personal,
    // so the group fallback is skipped.
    if(updateStatus.executeUpdate() > 0)
    {
      return true;
    }
    
    // This is the fallback for group tasks, whose status lives on the tasks row. The update
    // applies only if the user is in the task's group through group_users and course_users, and it
    // records the user as last updater.
    updateStatus = new JdbcQueryHelper(
        "update tasks set status = ?, last_updater_pk1 = ? where task_type='G' and pk1 = ? and exists (" +
        " select 1 from group_users gu " +
        "                      join course_users cu on cu.pk1 = gu.course_users_pk1" +
        "                      join tasks t on t.groups_pk1 = gu.groups_pk1" +
        "                      where t.pk1 = ? and cu.users_pk1 = ? )");
    
    updateStatus.setString(1, status.getName().substring(0, 1));
    updateStatus.setId(2, userId);
    updateStatus.setId(3, taskId);
    // taskId is bound twice: once for the outer pk1 and once for t.pk1 in the exists subquery.
    updateStatus.setId(4, taskId);
    updateStatus.setId(5, userId);

    return updateStatus.executeUpdate() > 0;
  }

  public boolean changeGroupTaskStatus(Id userId, Id taskId,
      Id groupId, Status status)
  {
    // Unlike changeTaskStatus, this filters on the given groupId instead of the user's membership;
    // userId is only recorded as last_updater_pk1.
    JdbcQueryHelper updateStatus = new JdbcQueryHelper("update tasks set status = ?, last_updater_pk1 = ? where task_type='G' and pk1 = ? and groups_pk1 = ?");
    updateStatus.setString(1, status.getName().substring(0, 1));
    updateStatus.setId(2, userId);
    updateStatus.setId(3, taskId);
    updateStatus.setId(4, groupId);
    return updateStatus.executeUpdate() > 0;
  }
  
  public void createPersonalTask(Task task)
  {
    if (task.getType() != Task.Type.PERSONAL)
    {
      throw new IllegalArgumentException("Task is not a personal task");
    }
    
    try
    {
      // Create the task first
      TaskDbPersister.Default.getInstance().persist(task);
      
      // Create first TaskProgress
      TaskProgress taskProgress = new TaskProgress();
      // A personal task gets a single progress row, for its creator, starting as not started.
      taskProgress.setStatus(Status.NOT_STARTED);
      taskProgress.setTaskId(task.getId());
      taskProgress.setUserId(task.getCreatorUserId());

      // Persist first TaskProgress
      TaskProgressDbPersister.Default.getInstance().persist(taskProgress);
    }
    catch (PersistenceException | ValidationException e)
    {
      throw new RuntimeException(e);
    }
  }
  
  public void createGroupTask(Task task)
  {
    if (task.getType() != Task.Type.GROUP)
    {
      throw new IllegalArgumentException("Task is not a group task");
    }
    
    // Group tasks get no tasks_users rows; their status is kept on the tasks row and changed by
    // the status methods above.
    try
    {
      // Create the task 
      TaskDbPersister.Default.getInstance().persist(task);
    }
    catch (PersistenceException | ValidationException e)
    {
      throw new RuntimeException(e);
    }
  }
  
  /**
   * @see TaskManager#getUpdaterNamesByUserId(Id groupId)
   */
  public Map<Id, String> getUpdaterNamesByUserId(Id groupId)
  {
    // The inner join drops tasks with no last updater, and several tasks by one updater yield
    // repeated rows that collapse into one map entry.
    String query =
      "SELECT t.last_updater_pk1, firstname, lastname, middlename, title, othername, suffix " +
      "FROM Tasks t " +
      "JOIN users u ON t.last_updater_pk1 = u.pk1 " +
      "WHERE t.groups_pk1 = ?";
    
    BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
    JdbcQueryHelper updaterNameByIdQuery = new JdbcQueryHelper(query);
    try
    {
      updaterNameByIdQuery.setId(1, groupId);
      updaterNameByIdQuery.executeQuery();
      Map<Id, String> nameById = new HashMap<>();
      while (updaterNameByIdQuery.next())
      {
        // Columns are passed in the order 2, 4, 3, so the middlename column goes second and
        // lastname third, ahead of title, othername and suffix.
        String shortLocaleName = locale.formatName(updaterNameByIdQuery.getString(2), updaterNameByIdQuery.getString(4), updaterNameByIdQuery.getString(3),
                          updaterNameByIdQuery.getString(5),updaterNameByIdQuery.getString(6),updaterNameByIdQuery.getString(7),BbLocale.Name.SHORT);
        nameById.put(updaterNameByIdQuery.getId(1, User.DATA_TYPE), shortLocaleName);
      }
      return nameById;
      
    }
    finally
    {
      updaterNameByIdQuery.close();
    }
  }
  
  /**
   * @see TaskManager#getTaskGroupInfoByIdForCourseUser(Id, boolean)
   */
  public Map<Id, CourseGroupTaskInfo> getTaskGroupInfoByIdForCourseUser(Id courseUserId, boolean includeCompleted)
  {
    // One row comes back per task of each group the course user belongs to, so a group repeats
    // once per task; the map keeps one entry per group.
    String query = "SELECT g.pk1 ,group_name, g.crsmain_pk1, cm.course_name " +
    		           "FROM groups g " +
    		           "JOIN course_main cm on cm.pk1 = g.crsmain_pk1 " +
    		           "JOIN Tasks t on t.groups_pk1 = g.pk1 " +
    		           "JOIN group_users gu ON gu.groups_pk1 = g.pk1 " +
    		           "WHERE gu.course_users_pk1 = ?";
    
    if (!includeCompleted)
    {
      // Example: with includeCompleted false, a group whose only tasks have status 'C' yields no
      // rows and is absent from the map.
      query += " and t.status<>'C'";
    }
    
    return loadAndBuildNameMap(courseUserId, query);
  }
  
  /**
   * @see TaskManager#getTaskGroupInfoByIdForUser(Id, boolean)
   */
  public Map<Id, CourseGroupTaskInfo> getTaskGroupInfoByIdForUser(Id userId, boolean includeCompleted)
  {
    // This works like the course-user variant but resolves the user through course_users, so
    // groups from every course the user has a course_users row in are included.
    String query = "SELECT g.pk1 ,group_name, g.crsmain_pk1, cm.course_name " +
                   "FROM groups g " +
                   "JOIN course_main cm on cm.pk1 = g.crsmain_pk1 " +
                   "JOIN Tasks t on t.groups_pk1 = g.pk1 " +
                   "JOIN group_users gu ON gu.groups_pk1 = g.pk1 " +
                   "JOIN course_users cu ON gu.course_users_pk1 = cu.pk1 " +
                   "WHERE cu.users_pk1 = ? ";
            
    if (!includeCompleted)
    {
      query += " and t.status<>'C'";
    }
    
    return loadAndBuildNameMap(userId, query);
  }
  
  /**
   * Issues the query using the id as the parameter. Then builds a Map<Id, CourseGroupTaskInfo> 
   * based on the results. Then the map is returned.
   * @param id Id
   * @param query String
   * @return Map<Id, CourseGroupTaskInfo>
   */
  private Map<Id, CourseGroupTaskInfo> loadAndBuildNameMap(Id id, String query)
  {
    JdbcQueryHelper groupNameByIdQuery = new JdbcQueryHelper(query);
    try
    {
      // Both callers put their single placeholder in the where clause and select group id, group
      // name, course id and course name in positions 1 to 4, which this loop reads by position.
      groupNameByIdQuery.setId(1, id);
      groupNameByIdQuery.executeQuery();
      Map<Id, CourseGroupTaskInfo> nameById = new HashMap<>();
      while (groupNameByIdQuery.next())
      {
        CourseGroupTaskInfo info = new CourseGroupTaskInfo();
        info.setGroupId(groupNameByIdQuery.getId(1, Group.DATA_TYPE));
        info.setGroupName(groupNameByIdQuery.getString(2));
        info.setCourseId(groupNameByIdQuery.getId(3, Course.DATA_TYPE));
        info.setCourseName(groupNameByIdQuery.getString(4));
        // The map is keyed by group id, so repeated rows for one group overwrite the entry with
        // the same values.
        nameById.put(info.getGroupId(), info);
      }
      return nameById;
    }
    finally
    {
      groupNameByIdQuery.close();
    }
  }
}
