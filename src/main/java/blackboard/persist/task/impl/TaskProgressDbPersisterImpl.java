/*
 * Saves a TaskProgress by handing it and TaskProgressDbMap.MAP to the inherited doPersist on a
 * null connection; the constructor passes false to the base persister.
 */
package blackboard.persist.task.impl;

import blackboard.data.ValidationException;
import blackboard.data.task.TaskProgress;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.task.TaskProgressDbPersister;

/**
 * Saves TaskProgress rows into tasks_users.
 */
public class TaskProgressDbPersisterImpl extends NewBaseDbPersister<TaskProgress> implements TaskProgressDbPersister
{
  public TaskProgressDbPersisterImpl()
  {
    super( false );
  }

  public void persist( TaskProgress progress ) throws ValidationException, PersistenceException
  {
    super.doPersist( TaskProgressDbMap.MAP, progress, null );
  }
}
