/*
 * Declares the public contract for reading UserRole records by role id, by user, by portal role,
 * by the user and portal-role pair, and by batch uid. Each lookup also has an overload that takes
 * a Connection. The nested Default class obtains the implementation registered under the TYPE key
 * from the database persistence manager.
 */
package blackboard.persist.user;

import blackboard.base.BbList;
import blackboard.data.user.UserRole;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;

@PublicAPI
public abstract interface UserRoleDbLoader extends Loader
{
  public static final String TYPE = "UserRoleDbLoader";

  public abstract UserRole loadById(Id id)
    throws KeyNotFoundException, PersistenceException;

  public abstract UserRole loadById(Id id, Connection con)
    throws KeyNotFoundException, PersistenceException;

  public abstract BbList<UserRole> loadByUserId(Id userId)
    throws KeyNotFoundException, PersistenceException;

  public abstract BbList<UserRole> loadByUserId(Id userId, Connection con)
    throws KeyNotFoundException, PersistenceException;

  public abstract BbList<UserRole> loadByPortalRoleId(Id portalRoleId)
    throws KeyNotFoundException, PersistenceException;

  public abstract BbList<UserRole> loadByPortalRoleId(Id portalRoleId, Connection con)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Returns a single UserRole for the pair, whereas loadByUserId and loadByPortalRoleId return
   * lists.
   */
  public abstract UserRole loadByUserIdAndPortalRoleId(Id userId, Id portalRoleId)
    throws KeyNotFoundException, PersistenceException;

  public abstract UserRole loadByUserIdAndPortalRoleId(Id userId, Id portalRoleId, Connection con)
    throws KeyNotFoundException, PersistenceException;

  public abstract UserRole loadByBatchUID(String batchUid)
    throws KeyNotFoundException, PersistenceException;

  public abstract UserRole loadByBatchUID(String batchUid, Connection con)
    throws KeyNotFoundException, PersistenceException;

  public static final class Default
  {
    public static UserRoleDbLoader getInstance()
      throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();

      // The cast throws ClassCastException if the object registered under this key is not a
      // UserRoleDbLoader.
      return (UserRoleDbLoader)pm.getLoader("UserRoleDbLoader");
    }
  }
}
