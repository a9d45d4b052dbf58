/*
 * Declares the public contract for reading User records. It covers single-user lookups by id, user
 * name, batch uid and uuid, and list lookups by course, group, observer and portal role. It also
 * covers matches on name with email, student id or card number, and UserSearch-driven queries.
 * Many lookups come in overloads that add a Connection and then a boolean, so a caller can run the
 * read on its own connection. The nested Default class obtains the implementation from the
 * database persistence manager by key, so callers do not construct a loader themselves.
 */
package blackboard.persist.user;

import blackboard.base.BbList;
import blackboard.data.user.User;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;
import java.util.List;

@PublicAPI
public abstract interface UserDbLoader
  extends Loader
{
  /**
   * Registry key for the implementation. Default.getInstance passes this same literal, and
   * UserDbLoaderEx registers its factory under it too, so a change must be made in all three
   * places.
   */
  public static final String TYPE = "UserDbLoader";

  /**
   * The single-user loads declare KeyNotFoundException apart from PersistenceException, so callers
   * can handle a missing record differently from other failures.
   */
  public abstract User loadById(Id id)
    throws KeyNotFoundException, PersistenceException;

  public abstract User loadById(Id id, Connection con)
    throws KeyNotFoundException, PersistenceException;

  public abstract User loadById(Id id, Connection con, boolean flag)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Widest loadById overload: besides the connection and the boolean, it takes the DbObjectMap the
   * loader is to use for this read.
   */
  public abstract User loadById(Id id, Connection con, boolean flag, DbObjectMap map)
    throws KeyNotFoundException, PersistenceException;

  public abstract BbList<User> loadByEmailAddressFamilyNameGivenName(String emailAddress, String familyName, String givenName)
    throws KeyNotFoundException, PersistenceException;

  public abstract BbList<User> loadByEmailAddressFamilyNameGivenName(String emailAddress, String familyName, String givenName, Connection con)
    throws KeyNotFoundException, PersistenceException;

  public abstract BbList<User> loadByStudentIdFamilyNameGivenName(String studentId, String familyName, String givenName, Connection con)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Deprecated. It has the same shape as loadByStudentIdFamilyNameGivenName, but takes a card
   * number instead of a student id.
   */
  @Deprecated
  public abstract BbList<User> loadByCardNumberFamilyNameGivenName(String cardNumber, String familyName, String givenName, Connection con)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Returns a list rather than the single User that loadByUserName returns.
   */
  public abstract BbList<User> searchByUserName(String userName)
    throws KeyNotFoundException, PersistenceException;

  public abstract User loadByUserName(String userName)
    throws KeyNotFoundException, PersistenceException;

  public abstract User loadByUserName(String userName, Connection con)
    throws KeyNotFoundException, PersistenceException;

  public abstract User loadByUserName(String userName, Connection con, boolean flag)
    throws KeyNotFoundException, PersistenceException;

  public abstract BbList<User> loadByCourseId(Id courseId)
    throws KeyNotFoundException, PersistenceException;

  public abstract BbList<User> loadByCourseId(Id courseId, Connection con)
    throws KeyNotFoundException, PersistenceException;

  public abstract BbList<User> loadByCourseId(Id courseId, Connection con, boolean flag)
    throws KeyNotFoundException, PersistenceException;

  public abstract BbList<User> loadByGroupId(Id groupId)
    throws KeyNotFoundException, PersistenceException;

  public abstract BbList<User> loadByGroupId(Id groupId, Connection con)
    throws KeyNotFoundException, PersistenceException;

  public abstract BbList<User> loadByGroupId(Id groupId, Connection con, boolean flag)
    throws KeyNotFoundException, PersistenceException;

  public abstract User loadByBatchUid(String batchUid)
    throws KeyNotFoundException, PersistenceException;

  public abstract User loadByBatchUid(String batchUid, Connection con)
    throws KeyNotFoundException, PersistenceException;

  public abstract User loadByBatchUid(String batchUid, Connection con, boolean flag)
    throws KeyNotFoundException, PersistenceException;

  public abstract BbList<User> loadObservedByObserverId(Id observerId)
    throws KeyNotFoundException, PersistenceException;

  public abstract BbList<User> loadObservedByObserverId(Id observerId, Connection con)
    throws KeyNotFoundException, PersistenceException;

  public abstract BbList<User> loadObservedByObserverId(Id observerId, Connection con, boolean flag)
    throws KeyNotFoundException, PersistenceException;

  public abstract BbList<User> loadByPrimaryPortalRoleId(Id portalRoleId)
    throws KeyNotFoundException, PersistenceException;

  public abstract BbList<User> loadByPrimaryPortalRoleId(Id portalRoleId, Connection con)
    throws KeyNotFoundException, PersistenceException;

  public abstract BbList<User> loadByPrimaryPortalRoleId(Id portalRoleId, Connection con, boolean flag)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Unlike loadByPrimaryPortalRoleId, declared to return List rather than BbList, and offered
   * without Connection overloads.
   */
  public abstract List<User> loadByPortalRoleId(Id portalRoleId)
    throws KeyNotFoundException, PersistenceException;

  public abstract User loadUserByUserRole(Id userRoleId)
    throws KeyNotFoundException, PersistenceException;

  public abstract User loadUserByCourseMembership(Id courseMembershipId)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Takes a whole UserSearch; its nested SearchParameter type also drives
   * loadUsersForUserDirectory below.
   */
  public abstract List<User> loadByUserSearch(UserSearch search)
    throws PersistenceException;

  public abstract User loadGuestUser()
    throws KeyNotFoundException, PersistenceException;

  /**
   * Takes a single UserSearch.SearchParameter plus the DbObjectMap to apply, rather than a whole
   * UserSearch.
   */
  public abstract List<User> loadUsersForUserDirectory(DbObjectMap map, UserSearch.SearchParameter param)
    throws PersistenceException;

  public abstract List<User> loadUsersForUserDirectory(DbObjectMap map, UserSearch.SearchParameter param, Connection con)
    throws PersistenceException;

  public abstract User loadByUuid(String uuid)
    throws KeyNotFoundException, PersistenceException;

  public abstract User loadByUuid(String uuid, Connection con)
    throws KeyNotFoundException, PersistenceException;

  public abstract User loadByUuid(String uuid, Connection con, boolean flag)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Static lookup holder: each call fetches the database persistence manager and returns the
   * loader registered under the UserDbLoader key.
   */
  public static final class Default
  {
    public static UserDbLoader getInstance()
      throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();

      // The cast throws ClassCastException if the object registered under this key is not a
      // UserDbLoader.
      return (UserDbLoader)pm.getLoader("UserDbLoader");
    }
  }
}
