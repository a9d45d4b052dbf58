/*
 * Declares the session lookups by id and by course. Default.getInstance fetches the implementation
 * registered under TYPE from the database persistence manager and casts it to this interface.
 */
package blackboard.collab.persist;

import blackboard.collab.data.CollabSession;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.util.List;

/**
 * Loads collaboration sessions.
 */
public interface CollabSessionDbLoader extends Loader
{
  /**
   * The lookup key that getInstance passes to getLoader.
   */
  public static final String TYPE = "CollabSessionDbLoader";

  public CollabSession loadById( Id id ) throws KeyNotFoundException, PersistenceException;

  /**
   * @param availableOnly true to leave out the sessions that are not available
   */
  public List<CollabSession> loadByCourseId( Id courseId, boolean availableOnly ) throws PersistenceException;

  public static final class Default
  {
    public static CollabSessionDbLoader getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      return (CollabSessionDbLoader) pm.getLoader( TYPE );
    }
  }
}
