/*
 * Declares user administration: loading single users and course members, testing user state,
 * counting, changing availability, removing, and many kinds of search. Most searches come in
 * pairs. One overload returns every match, and the other adds currentPage, pageSize, sortCol and
 * sortDir. A matching count method takes the same criteria without the paging arguments and
 * declares no checked exception. The flags checkSysRoleEntitlement and onlyShowEnabled recur
 * across the searches in the same positions.
 */
package blackboard.platform.user;

import blackboard.data.ValidationException;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.SearchOperator;
import blackboard.persist.user.UserSearch;

import java.util.Calendar;
import java.util.List;

/**
 * User administration: loading, searching, availability and removal of users.
 */
public interface UserManager
{
  /**
   * Row status of a user as stored in users.row_status.
   */
  public enum UserRowStatus
  {
    /**
     * Order matters: getStatus maps a stored integer to the constant at that position. That makes
     * enabled 0, softDelete 1, disabled 2 and deletePending 3, so reordering or inserting
     * constants changes how stored rows are read.
     */
    enabled, softDelete, disabled, deletePending;

    public static UserRowStatus getStatus(Integer rowStatus)
    {
      // Out-of-range input yields null rather than an exception. For example, null, -1 or 4 each
      // give null, while 2 gives disabled.
      if (rowStatus == null || rowStatus < 0 || rowStatus >= values().length)
      {
        return null;
      }
      // values() builds a new array on each call, once for the bound check above and once here.
      return values()[rowStatus];
    }
  }

  public User getUser(Id userId) throws KeyNotFoundException, PersistenceException;

  public List<User> getUsersInCourse(Id courseId) throws KeyNotFoundException, PersistenceException;

  public boolean isUserEnabled(User user);

  public boolean isUserDisabled(User user);

  public boolean isUserDeleted(User user);

  public boolean isUserRemovable(User user);

  public int getUsersCount();

  public int getAvailableUsersCount();

  /**
   * Takes Ids but returns User objects. It declares key-not-found and validation failures as well
   * as persistence failures.
   */
  public List<User> changeAvailability(List<Id> userlist, boolean isAvailable) throws PersistenceException, KeyNotFoundException, ValidationException;

  public List<User> removeUsers(List<Id> listToRemove) throws PersistenceException;

  public List<User> loadByUserInfoSearch(UserSearch userSearch) throws PersistenceException;

  /**
   * The count form of loadByUserInfoSearch. It takes the same UserSearch and declares no checked
   * exception.
   */
  public int loadUserCountByUserInfoSearch(UserSearch userSearch);

  public List<User> loadByEnrollUserInfoSearch(UserSearch.SearchKey searchKey, SearchOperator searchOp, String searchText, boolean checkSysRoleEntitlement, boolean onlyShowEnabled) throws PersistenceException;

  public List<User> loadByEnrollUserInfoSearch(UserSearch.SearchKey searchKey, SearchOperator searchOp, String searchText, boolean checkSysRoleEntitlement, boolean onlyShowEnabled, int currentPage, int pageSize, String sortCol, String sortDir) throws PersistenceException;

  public int loadUserCountByEnrollSearch(UserSearch.SearchKey searchKey, SearchOperator searchOp, String searchText, boolean checkSysRoleEntitlement, boolean onlyShowEnabled);

  public List<User> loadByPublicUserInfoSearch(UserSearch.SearchKey searchKey, SearchOperator searchOp, String searchText) throws PersistenceException;

  public List<User> loadByPublicUserInfoSearch(UserSearch.SearchKey searchKey, SearchOperator searchOp, String searchText, int currentPage, int pageSize, String sortCol, String sortDir) throws PersistenceException;

  public int loadUserCountByPublicUserInfoSearch(UserSearch.SearchKey searchKey, SearchOperator searchOp, String searchText);

  /**
   * activityCount is passed as a String, alongside the search text.
   */
  public List<User> loadByLastAccessSearch(UserSearch.SearchKey searchKey, SearchOperator searchOp, String searchText, String activityCount, boolean checkSysRoleEntitlement, boolean onlyShowEnabled) throws PersistenceException;

  public List<User> loadByLastAccessSearch(UserSearch.SearchKey searchKey, SearchOperator searchOp, String searchText, String activityCount, boolean checkSysRoleEntitlement, boolean onlyShowEnabled, int currentPage, int pageSize, String sortCol, String sortDir) throws PersistenceException;

  public int loadUserCountByLastAccessSearch(UserSearch.SearchKey searchKey, SearchOperator searchOp, String searchText, String activityCount, boolean checkSysRoleEntitlement, boolean onlyShowEnabled);

  /**
   * Takes the criteria as a String array of ids rather than a search key and text.
   */
  public List<User> loadBySystemRoleSearch(String[] idArray, boolean checkSysRoleEntitlement, boolean onlyShowEnabled) throws PersistenceException;

  public List<User> loadBySystemRoleSearch(String[] idArray, boolean checkSysRoleEntitlement, boolean onlyShowEnabled, int currentPage, int pageSize, String sortCol, String sortDir) throws PersistenceException;

  public int loadUserCountBySystemRoleSearch(String[] idArray, boolean checkSysRoleEntitlement, boolean onlyShowEnabled);

  /**
   * Four overloads cover the combinations of the role and enabled flags and the paging arguments.
   * isCourse is a boxed Boolean.
   */
  public List<User> loadByEnrollmentSearch(SearchOperator searchOp, String count, Boolean isCourse) throws PersistenceException;

  public List<User> loadByEnrollmentSearch(SearchOperator searchOp, String count, Boolean isCourse, boolean checkSysRoleEntitlement, boolean onlyShowEnabled) throws PersistenceException;

  public List<User> loadByEnrollmentSearch(SearchOperator searchOp, String count, Boolean isCourse, int currentPage, int pageSize, String sortCol, String sortDir) throws PersistenceException;

  public List<User> loadByEnrollmentSearch(SearchOperator searchOp, String count, Boolean isCourse, boolean checkSysRoleEntitlement, boolean onlyShowEnabled, int currentPage,int pageSize, String sortCol, String sortDir) throws PersistenceException;

  /**
   * This count takes both flags but no paging arguments, matching the fullest overload above.
   */
  public int loadUserCountByEnrollmentSearch(SearchOperator searchOp, String count, Boolean isCourse, boolean checkSysRoleEntitlement, boolean onlyShowEnabled);

  /**
   * The login date is a Calendar compared through the given operator.
   */
  public List<User> loadByLoginDateSearch(SearchOperator searchOp, Calendar loginDate, boolean checkSysRoleEntitlement, boolean onlyShowEnabled) throws PersistenceException;

  public List<User> loadByLoginDateSearch(SearchOperator searchOp, Calendar loginDate, boolean checkSysRoleEntitlement, boolean onlyShowEnabled, int currentPage, int pageSize, String sortCol, String sortDir) throws PersistenceException;

  public int loadUserCountByLoginDateSearch(SearchOperator searchOp, Calendar loginDate, boolean checkSysRoleEntitlement, boolean onlyShowEnabled);

  public List<User> loadUsersByPortalRole(Id portalRoleId) throws PersistenceException;

  /**
   * getUser and loadUserByUserId both take a user Id. Only getUser also declares
   * KeyNotFoundException.
   */
  public User loadUserByUserId(Id userId) throws PersistenceException;

  /**
   * Returns one User for a portal role Id, whereas loadUsersByPortalRole returns a list.
   */
  public User loadUserByUserRole(Id userPortalRoleId) throws PersistenceException;

}
