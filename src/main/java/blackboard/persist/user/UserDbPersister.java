/*
 * Declares the public contract for saving and deleting User records, each operation with an
 * overload that takes a caller-supplied Connection. The constants hold database constraint names
 * and the message text for the user-limit case. The nested Default class fetches the registered
 * implementation by key.
 */
package blackboard.persist.user;

import blackboard.data.ValidationException;
import blackboard.data.user.User;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.MaxUsersLicenseLimitException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;

@PublicAPI
public abstract interface UserDbPersister extends Persister
{
  /**
   * Database constraint names kept as string constants so callers can compare them with names
   * reported by the database.
   */
  public static final String DUPLICATE_USERNAME_CONSTRAINT = "users_ak2";

  public static final String DUPLICATE_USER_BATCHUID_CONSTRAINT = "users_ak1";

  public static final String USER_DATASOURCEID_CONSTRAINT = "users_fk2";
  public static final String TYPE = "UserDbPersister";
  /**
   * Message text for the maximum-user limit; the persist overloads declare
   * MaxUsersLicenseLimitException for this case.
   */
  public static final String MAX_USER_LIMIT_REACHED = "Number of users has reached the maximum limit";

  /**
   * Both persist overloads can throw ValidationException or MaxUsersLicenseLimitException in
   * addition to a general PersistenceException.
   */
  public abstract void persist(User user)
    throws ValidationException, PersistenceException, MaxUsersLicenseLimitException;

  public abstract void persist(User user, Connection con)
    throws ValidationException, PersistenceException, MaxUsersLicenseLimitException;

  public abstract void delete(User user, Connection con)
    throws KeyNotFoundException, PersistenceException;

  public abstract void delete(User user)
    throws KeyNotFoundException, PersistenceException;

  public abstract void deleteById(Id id)
    throws KeyNotFoundException, PersistenceException;

  public abstract void deleteById(Id id, Connection con)
    throws KeyNotFoundException, PersistenceException;

  public static final class Default
  {
    public static UserDbPersister getInstance()
      throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // The cast throws ClassCastException if the object registered under this key is not a
      // UserDbPersister.
      return (UserDbPersister)pm.getPersister("UserDbPersister");
    }
  }
}
