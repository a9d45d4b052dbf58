/*
 * Extends the user loader with further reads: lookups that ignore row status, and lookups that
 * return lists of UserEmailView by course, course and role, group, or observers. It also adds
 * batch loads from lists of user names or ids and a read of only the last login date. Default_2
 * builds a DbLoaderFactory for this interface against the same registry key that UserDbLoader
 * uses.
 */
package blackboard.persist.user;

import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;

import java.sql.Connection;
import java.util.Calendar;
import java.util.List;

public abstract interface UserDbLoaderEx extends UserDbLoader
{
  /**
   * Uses the literal key UserDbLoader, the same one UserDbLoader.Default passes, so both reach the
   * loader registered there.
   */
  public static final DbLoaderFactory<UserDbLoaderEx> Default_2 = DbLoaderFactory.newInstance(UserDbLoaderEx.class, "UserDbLoader");
  /**
   * Fixed user names of built-in accounts, kept as constants for callers to compare against.
   */
  public static final String ADMIN_USERNAME = "administrator";
  public static final String GUEST_USERNAME = "guest";
  public static final String INTEGRATION_USERNAME = "integration";

  public abstract User loadByIdIgnoreRowStatus(Id id)
    throws KeyNotFoundException, PersistenceException;

  public abstract User loadByUserNameIgnoreRowStatus(String userName, Connection con)
    throws KeyNotFoundException, PersistenceException;

  public abstract User loadByBatchUidIgnoreRowStatus(String batchUid)
    throws KeyNotFoundException, PersistenceException;

  public abstract User loadByBatchUidIgnoreRowStatus(String batchUid, Connection con)
    throws KeyNotFoundException, PersistenceException;

  public abstract User loadByUuidIgnoreRowStatus(String uuid)
    throws KeyNotFoundException, PersistenceException;

  public abstract List<UserEmailView> loadAvailableByCourseId(Id courseId, boolean flag)
    throws KeyNotFoundException, PersistenceException;

  public abstract UserEmailView loadAvailableByIdAndCourseId(Id id, Id courseId, boolean flag)
    throws KeyNotFoundException, PersistenceException;

  public abstract List<UserEmailView> loadAvailableObserversByCourseId(Id courseId)
    throws KeyNotFoundException, PersistenceException;

  public abstract List<UserEmailView> loadAvailableByCourseIdAndRole(Id courseId, CourseMembership.Role role, boolean flag)
    throws KeyNotFoundException, PersistenceException;

  public abstract List<UserEmailView> loadAvailableForEmailByGroupId(Id groupId, boolean flag)
    throws KeyNotFoundException, PersistenceException;

  /**
   * The batch loads take a list of user names or of ids and return the matching users together as
   * one List.
   */
  public abstract List<User> loadUsersList(List<String> userNames)
    throws PersistenceException, KeyNotFoundException;

  public abstract List<User> loadUsersByIdList(List<Id> ids)
    throws PersistenceException, KeyNotFoundException;

  /**
   * Returns only the last login Calendar rather than a full User, and ignores row status like the
   * other IgnoreRowStatus reads.
   */
  public abstract Calendar loadLastLoginDateByIdIgnoreRowStatus(Id id)
    throws KeyNotFoundException, PersistenceException;

  public abstract User loadByUserNameFromDB(String userName)
    throws KeyNotFoundException, PersistenceException;
}
