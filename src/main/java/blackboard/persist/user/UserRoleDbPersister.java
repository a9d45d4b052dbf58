/*
 * Declares the public contract for saving and deleting UserRole records. Deletes work by single
 * id, by user, by user and institution role, and by user and data source. Each operation has an
 * overload that takes a Connection, and deleteById also has variants with a boolean. The nested
 * Default class returns the implementation registered under the TYPE key.
 */
package blackboard.persist.user;

import blackboard.data.ValidationException;
import blackboard.data.user.UserRole;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;

@PublicAPI
public abstract interface UserRoleDbPersister extends Persister
{
  public static final String TYPE = "UserRoleDbPersister";

  public abstract void persist(UserRole userRole)
    throws ValidationException, PersistenceException;

  public abstract void persist(UserRole userRole, Connection con)
    throws ValidationException, PersistenceException;

  public abstract void deleteById(Id id)
    throws KeyNotFoundException, PersistenceException;

  /**
   * The boolean variants pass an extra flag through to the implementation, with or without a
   * caller-supplied Connection.
   */
  public abstract void deleteById(Id id, boolean flag)
    throws KeyNotFoundException, PersistenceException;

  public abstract void deleteById(Id id, Connection con)
    throws KeyNotFoundException, PersistenceException;

  public abstract void deleteById(Id id, Connection con, boolean flag)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Deletes keyed by user id alone; the variants below narrow the match by institution role or by
   * data source.
   */
  public abstract void deleteAllByUserId(Id userId)
    throws KeyNotFoundException, PersistenceException;

  public abstract void deleteAllByUserId(Id userId, Connection con)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Takes an institution role id, while the loader side looks roles up by portal role id.
   */
  public abstract void deleteByUserIdAndInstitutionRoleId(Id userId, Id institutionRoleId)
    throws KeyNotFoundException, PersistenceException;

  public abstract void deleteByUserIdAndInstitutionRoleId(Id userId, Id institutionRoleId, Connection con)
    throws KeyNotFoundException, PersistenceException;

  public abstract void deleteAllByUserIdAndDataSourceId(Id userId, Id dataSourceId)
    throws KeyNotFoundException, PersistenceException;

  public abstract void deleteAllByUserIdAndDataSourceId(Id userId, Id dataSourceId, Connection con)
    throws KeyNotFoundException, PersistenceException;

  public static final class Default
  {
    public static UserRoleDbPersister getInstance()
      throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // The cast throws ClassCastException if the object registered under this key is not a
      // UserRoleDbPersister.
      return (UserRoleDbPersister)pm.getPersister("UserRoleDbPersister");
    }
  }
}
