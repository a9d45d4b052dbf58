/*
 * Defines how TaskProgress maps onto tasks_users: the id, the task and user ids, and a status
 * stored as a one-letter code. Static initializers run in textual order, so MAP is created in its
 * initializer before the static block runs and the block can add mappings to it.
 */
package blackboard.persist.task.impl;

import blackboard.data.task.Task;
import blackboard.data.task.TaskProgress;
import blackboard.data.task.TaskProgress.Status;
import blackboard.data.user.User;
import blackboard.persist.impl.mapping.BbEnumMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping.Use;

/**
 * Maps TaskProgress onto tasks_users; the status codes are the ones TaskManagerImpl writes.
 */
public class TaskProgressDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap( TaskProgress.class, "tasks_users" );

  static
  {
    MAP.addMapping( new IdMapping( "id", TaskProgress.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true ) );
    MAP.addMapping( new IdMapping( "TaskId", Task.DATA_TYPE, "tasks_pk1", Use.INPUT, Use.NONE, false ) );
    MAP.addMapping( new IdMapping( "UserId", User.DATA_TYPE, "users_pk1", Use.INPUT, Use.NONE, false ) );
    BbEnumMapping status = new BbEnumMapping( "Status", "status", Use.INPUT, Use.INPUT, false );
    status.bind( Status.NOT_STARTED, "N" );
    status.bind( Status.IN_PROGRESS, "I" );
    status.bind( Status.COMPLETED, "C" );
    status.setDefault( Status.DEFAULT );
    MAP.addMapping( status );
  }
}
