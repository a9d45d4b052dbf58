/*
 * Declares a deprecated public loader contract for ConferenceOwner records, looked up by id,
 * course, group or owner type. Each lookup has an overload that also takes a caller's Connection.
 * Default.getInstance fetches the implementation registered as TYPE from the database persistence
 * manager.
 */
package blackboard.persist.discussionboard;

import blackboard.data.discussionboard.ConferenceOwner;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;
import java.util.List;

/** @deprecated */
@PublicAPI
@Deprecated
public abstract interface ConferenceOwnerDbLoader extends Loader
{
  /**
   * Same string Default passes to getLoader.
   */
  public static final String TYPE = "ConferenceOwnerDbLoader";

  public abstract ConferenceOwner loadById(Id paramId)
    throws KeyNotFoundException, PersistenceException;

  public abstract ConferenceOwner loadById(Id paramId, Connection paramConnection)
    throws KeyNotFoundException, PersistenceException;

  public abstract ConferenceOwner loadByCourseId(Id paramId)
    throws KeyNotFoundException, PersistenceException;

  public abstract ConferenceOwner loadByCourseId(Id paramId, Connection paramConnection)
    throws KeyNotFoundException, PersistenceException;

  public abstract ConferenceOwner loadByGroupId(Id paramId)
    throws KeyNotFoundException, PersistenceException;

  public abstract ConferenceOwner loadByGroupId(Id paramId, Connection paramConnection)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Owner-type lookups return a list, while the id, course and group lookups return a single
   * owner.
   */
  public abstract List<ConferenceOwner> loadByOwnerType(ConferenceOwner.OwnerType paramOwnerType)
    throws KeyNotFoundException, PersistenceException;

  public abstract List<ConferenceOwner> loadByOwnerType(ConferenceOwner.OwnerType paramOwnerType, Connection paramConnection)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Casts whatever the persistence manager returns for the name, so a mismatched registration
   * fails with ClassCastException.
   */
  public static final class Default
  {
    public static ConferenceOwnerDbLoader getInstance()
      throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      return (ConferenceOwnerDbLoader)pm.getLoader("ConferenceOwnerDbLoader");
    }
  }
}
