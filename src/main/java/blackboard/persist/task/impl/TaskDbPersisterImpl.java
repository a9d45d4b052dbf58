/*
 * Writes and deletes Task rows. persist and deleteById go through the generic base persister with
 * TaskDbMap.MAP, and deleteById checks a permission first. The three safe delete methods run
 * direct SQL that removes a task only when its id, owner column and task_type all match, so an id
 * belonging to another course, group or user deletes nothing. Each one-argument overload passes a
 * null Connection to the two-argument form.
 */
package blackboard.persist.task.impl;

import blackboard.base.AppVersion;
import blackboard.data.ValidationException;
import blackboard.data.task.Task;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.task.TaskDbPersister;
import blackboard.platform.security.SecurityUtil;

import java.sql.Connection;

/**
 * This class persists tasks to the database.
 *
 */
public class TaskDbPersisterImpl extends NewBaseDbPersister<Task> implements TaskDbPersister
{
  /**
   * Constructor
   */
  public TaskDbPersisterImpl()
  {
    super(false);
  }

  /**
   * @see blackboard.persist.impl.NewBaseDbPersister#init(BbPersistenceManager, AppVersion)
   */
  @Override 
  public void init(BbPersistenceManager pm, AppVersion appVersion)
  {
    super.init(pm, appVersion);
    // Permissions are set up under the name "Task"; deleteById checks the inherited
    // _deletePermission.
    initPermissions("Task");
  }

  /**
   * @see blackboard.persist.task.TaskDbPersister#persist(Task)
   */
  public void persist(Task target)
      throws ValidationException, PersistenceException
  {
    persist(target, null);
  }
  
  /**
   * @see blackboard.persist.task.TaskDbPersister#persist(Task, Connection)
   */
  public void persist(Task target, Connection con)
      throws ValidationException, PersistenceException
  {
    super.doPersist(TaskDbMap.MAP, target, con);
  }

  /**
   * @see blackboard.persist.task.TaskDbPersister#deleteById(Id)
   */
  public void deleteById(Id id)
      throws KeyNotFoundException, PersistenceException
  {
    deleteById(id, null);
  }

  /**
   * @see blackboard.persist.task.TaskDbPersister#deleteById(Id, Connection)
   */
  public void deleteById(Id id, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    SecurityUtil.checkPermission(_deletePermission);
    DeleteProcedureQuery query = new DeleteProcedureQuery(TaskDbMap.MAP);
    // The parameter name "id" is the property name of the pk1 mapping in TaskDbMap.
    query.addParameter("id", id);
    super.runQuery(query, con);
  }

  /**
   * @see TaskDbPersister#safeCourseTaskDelete(Id, Id)
   */
  public void safeCourseTaskDelete(Id taskId, Id courseId)
  {

    // 1) delete student statuses
    JdbcQueryHelper deleteProgress = new JdbcQueryHelper("DELETE FROM tasks_users WHERE tasks_pk1 in (select pk1 from tasks where pk1=? and crsmain_pk1=? and task_type='C')");
    // Progress rows are deleted first because their subquery finds the task through the tasks
    // table; deleting the task first would leave these tasks_users rows unmatched and in place.
    deleteProgress.setId(1, taskId);
    deleteProgress.setId(2, courseId);
    deleteProgress.executeUpdate();

    // 2) delete the task
    JdbcQueryHelper deleteTask = new JdbcQueryHelper("DELETE FROM tasks WHERE pk1=? and crsmain_pk1=? and task_type='C'");
    // Repeating the course and type filter means a task id from another course, or of another
    // type, is left alone.
    deleteTask.setId(1, taskId);
    deleteTask.setId(2, courseId);
    deleteTask.executeUpdate();
  }
  
  /**
   * @see TaskDbPersister#safeGroupTaskDelete(Id, Id)
   */
  public void safeGroupTaskDelete(Id taskId, Id groupId)
  {
    // delete the task
    JdbcQueryHelper deleteTask = new JdbcQueryHelper("DELETE FROM tasks WHERE pk1=? and groups_pk1=? and task_type='G'");
    // Only the tasks row is removed; no tasks_users statement runs here.
    deleteTask.setId(1, taskId);
    deleteTask.setId(2, groupId);
    deleteTask.executeUpdate();
  }
  
  /**
   * @see TaskDbPersister#safeUserTaskDelete(Id, Id)
   */
  public void safeUserTaskDelete(Id taskId, Id userId)
  {
    // 1) delete the statuses of the personal task
    JdbcQueryHelper deleteProgress = new JdbcQueryHelper("DELETE FROM tasks_users WHERE tasks_pk1 in (select pk1 from tasks where pk1=? and users_pk1=? and task_type='P')");
    // users_pk1 is the creator column, so only the creator's own personal task matches; its
    // progress rows are cleared before the task for the same reason as in the course delete.
    deleteProgress.setId(1, taskId);
    deleteProgress.setId(2, userId);
    deleteProgress.executeUpdate();

    // 2) delete the task
    JdbcQueryHelper deleteTask = new JdbcQueryHelper("DELETE FROM tasks WHERE pk1=? and users_pk1=? and task_type='P'");
    deleteTask.setId(1, taskId);
    deleteTask.setId(2, userId);
    deleteTask.executeUpdate();
  }
}
