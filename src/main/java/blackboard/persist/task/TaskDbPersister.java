/*
 * Declares the persister for Task rows. It saves and deletes by id, each with an optional
 * Connection, and also deletes in a course, group or user scope. Default looks up the registered
 * implementation.
 */
package blackboard.persist.task;

import blackboard.data.ValidationException;
import blackboard.data.task.Task;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;

/**
 * Saves and deletes course, group and personal tasks.
 */
public interface TaskDbPersister extends Persister
{
  public void persist(Task target) throws ValidationException, PersistenceException;
  public void persist(Task target, Connection con) throws ValidationException, PersistenceException;
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException;
  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;
  /**
   * Unlike deleteById, the scoped deletes declare no checked exceptions, so callers need no try
   * block around them.
   */
  public void safeCourseTaskDelete(Id taskId, Id courseId);
  public void safeGroupTaskDelete(Id taskId, Id groupId);
  public void safeUserTaskDelete(Id taskId, Id userId);

  public static final String TYPE = "TaskDbPersister";

  public static final class Default
  {
    public static TaskDbPersister getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // Fetches the persister registered under TYPE from the database persistence manager and
      // casts it; if something of another type is registered under that name, a ClassCastException
      // is thrown here.
      return (TaskDbPersister) pm.getPersister( TYPE );
    }
  }
}
