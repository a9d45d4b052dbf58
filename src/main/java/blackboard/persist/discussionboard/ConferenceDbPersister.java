/*
 * Declares the public persister contract for saving, deleting and repositioning conferences and
 * for syncing a group name. Every operation except syncGroupName also has an overload that takes a
 * caller's Connection. Default.getInstance fetches the persister registered as TYPE from the
 * database persistence manager.
 */
package blackboard.persist.discussionboard;

import blackboard.data.ValidationException;
import blackboard.data.discussionboard.Conference;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;

@PublicAPI
public abstract interface ConferenceDbPersister extends Persister
{
  /**
   * Same string that Default passes to getPersister, so it must match the registered persister
   * name.
   */
  public static final String TYPE = "ConferenceDbPersister";

  /**
   * Declares ValidationException as well as PersistenceException.
   */
  public abstract void persist(Conference paramConference)
    throws ValidationException, PersistenceException;

  public abstract void persist(Conference paramConference, Connection paramConnection)
    throws ValidationException, PersistenceException;

  public abstract void deleteById(Id paramId)
    throws KeyNotFoundException, PersistenceException;

  public abstract void deleteById(Id paramId, Connection paramConnection)
    throws KeyNotFoundException, PersistenceException;

  /** @deprecated */
  @Deprecated
  public abstract void deleteByOwnerId(Id paramId)
    throws KeyNotFoundException, PersistenceException;

  /** @deprecated */
  @Deprecated
  public abstract void deleteByOwnerId(Id paramId, Connection paramConnection)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Course and group deletes sit beside the deprecated owner-id pair above.
   */
  public abstract void deleteByCourseId(Id paramId)
    throws KeyNotFoundException, PersistenceException;

  public abstract void deleteByCourseId(Id paramId, Connection paramConnection)
    throws KeyNotFoundException, PersistenceException;

  public abstract void deleteByGroupId(Id paramId)
    throws KeyNotFoundException, PersistenceException;

  public abstract void deleteByGroupId(Id paramId, Connection paramConnection)
    throws KeyNotFoundException, PersistenceException;

  public abstract void reposition(Id paramId, int paramInt)
    throws KeyNotFoundException, PersistenceException;

  public abstract void reposition(Id paramId, int paramInt, Connection paramConnection)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Declares only PersistenceException and has no Connection overload.
   */
  public abstract void syncGroupName(Id paramId, String paramString)
    throws PersistenceException;

  /**
   * Each call looks up the persister again and casts it; a registered object of another type fails
   * with ClassCastException.
   */
  public static final class Default
  {
    public static ConferenceDbPersister getInstance()
      throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      return (ConferenceDbPersister)pm.getPersister("ConferenceDbPersister");
    }
  }
}
