/*
 * Declares the persister that saves a TaskProgress, with a Default helper that fetches the
 * implementation registered under TYPE.
 */
package blackboard.persist.task;

import blackboard.data.ValidationException;
import blackboard.data.task.TaskProgress;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.persistence.PersistenceServiceFactory;

/**
 * Saves how far users have got with their tasks.
 */
public interface TaskProgressDbPersister extends Persister
{
  public static final String TYPE = "TaskProgressDbPersister";

  public void persist( TaskProgress progress ) throws ValidationException, PersistenceException;

  public static final class Default
  {
    public static TaskProgressDbPersister getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // The cast assumes a TaskProgressDbPersister is registered under this name; if not, a
      // ClassCastException is thrown here.
      return (TaskProgressDbPersister) pm.getPersister( TYPE );
    }
  }
}
