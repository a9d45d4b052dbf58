/*
 * Creates a personal task for a generated user id through TaskManagerImpl, then checks that
 * changeTaskStatus succeeds for the task's creator and returns false for a different user id.
 */
package blackboard.persist.task;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import blackboard.data.task.Task;
import blackboard.data.task.TaskProgress;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.task.impl.TaskManagerImpl;
import blackboard.platform.TestProgram;

import org.junit.Test;

/**
 * A personal task is created with its progress, whose status the user can change; a user
 * without the task cannot.
 */
public class TaskManagerTest
{
  @Test
  public void personalTaskStatusChanges() throws Exception
  {
    TestProgram.start();
    // The user id is generated from nanoTime modulo 1000000000; no user row is persisted for it.
    Id userId = Id.generateId( User.DATA_TYPE, System.nanoTime() % 1000000000L );
    Task task = new Task();
    task.setType( Task.Type.PERSONAL );
    task.setCreatorUserId( userId );
    task.setTitle( "Read chapter 2" );
    TaskManager manager = new TaskManagerImpl();
    manager.createPersonalTask( task );

    assertTrue( manager.changeTaskStatus( userId, task.getId(), TaskProgress.Status.COMPLETED ) );
    // The second id comes from the hash of the first id's external string, masked to its low 24
    // bits, which gives a value from 0 to 16777215.
    Id otherUser = Id.generateId( User.DATA_TYPE, userId.toExternalString().hashCode() & 0xffffff );
    assertFalse( manager.changeTaskStatus( otherUser, task.getId(), TaskProgress.Status.COMPLETED ) );
  }
}
