/*
 * Manages user records: it loads users by id, course or portal role, and it reads a user's row
 * status to tell whether the user is enabled, disabled or deleted. It counts users with direct
 * SQL, changes availability and deletes users in bulk after entitlement checks, builds several
 * kinds of user search, and saves a user together with portal and system roles. Most search
 * methods follow one pattern: a SearchHelper factory builds a UserSearch, the caller's flags are
 * set on it, and then either UserDbLoader runs it or its getTotalCount is returned. The bulk
 * methods return the users they left unchanged instead of stopping at the first one. saveUser
 * persists the user row before it writes any role rows, so the user id exists when those rows
 * refer to it.
 */
package blackboard.platform.user.impl;

import blackboard.data.RowStatus;
import blackboard.data.ValidationException;
import blackboard.data.role.PortalRole;
import blackboard.data.user.User;
import blackboard.data.user.UserRole;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.SearchHelper;
import blackboard.persist.SearchOperator;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.persist.role.PortalRoleDbLoader;
import blackboard.persist.role.impl.UserPortalRoleCache;
import blackboard.persist.user.UserDbLoader;
import blackboard.persist.user.UserDbLoaderEx;
import blackboard.persist.user.UserDbPersister;
import blackboard.persist.user.UserRoleDbLoader;
import blackboard.persist.user.UserRoleDbPersister;
import blackboard.persist.user.UserSearch;
import blackboard.persist.user.impl.UserDbMap;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.DomainManager;
import blackboard.platform.security.DomainManagerFactory;
import blackboard.platform.security.Entitlement;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.user.UserManager;
import blackboard.platform.user.UserManagerEx;
import blackboard.platform.user.UserManagerFactory;
import blackboard.util.ExceptionUtil;
import blackboard.util.StringUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Keeps no per-instance state; the only field is the static public-fields map, and each call
 * fetches loader and persister singletons through their Default accessors.
 */
public class UserManagerImpl implements UserManager, UserManagerEx
{

  /**
   * Delegates to the default loader; a missing id surfaces as KeyNotFoundException from the
   * loader.
   */
  public User getUser(Id userId) throws KeyNotFoundException, PersistenceException
  {
    return UserDbLoader.Default.getInstance().loadById(userId);
  }

  public List<User> getUsersInCourse(Id courseId) throws KeyNotFoundException, PersistenceException {
    return UserDbLoader.Default.getInstance().loadByCourseId(courseId);
  }

  /**
   * Decides from the raw RowStatus attribute rather than from a typed field, so the result depends
   * on which object map loaded the user.
   */
  public boolean isUserEnabled(User user)
  {
    Integer rowStatus = user.getBbAttributes().getInteger("RowStatus");
    // A missing attribute means the loading map left RowStatus out, so the method fails loudly
    // instead of reporting the user as not enabled.
    if(rowStatus == null)
    {
      throw new IllegalArgumentException("RowStatus: not set, perhaps not included in the map that was used to load this object.");
    }
    // The Integer is unboxed and compared with the ordinal of RowStatus.Enabled.
    return user.getBbAttributes().getInteger("RowStatus") == RowStatus.Enabled.ordinal();
  }

  /**
   * Unlike isUserEnabled, this method has no null check here; UserRowStatus.getStatus maps the raw
   * value to a status.
   */
  public boolean isUserDisabled(User user)
  {
    Integer rowStatus = user.getBbAttributes().getInteger("RowStatus");

    return UserManager.UserRowStatus.getStatus(rowStatus) == UserManager.UserRowStatus.disabled;
  }

  /**
   * Two distinct statuses both count as deleted: deletePending and softDelete.
   */
  public boolean isUserDeleted(User user)
  {
    Integer rowStatus = user.getBbAttributes().getInteger("RowStatus");

    UserRowStatus status = UserRowStatus.getStatus(rowStatus);

    return (status == UserRowStatus.deletePending) || (status == UserRowStatus.softDelete);
  }

  /**
   * The account named "administrator" and guest accounts are never removable, and neither is the
   * user in the current context, matched by user name. For example, if the context user is "u1",
   * then asking about "u1" gives false and asking about "u2" gives true.
   */
  public boolean isUserRemovable(User user)
  {
    ContextManager cm = ContextManagerFactory.getInstance();
    Context context = cm.getContext();

    if (!user.getUserName().equals("administrator") && !user.isGuest())
    {
      // This needs a context that carries a user; the comparison is by user name, not by id.
      if ( context.getUser().getUserName().equals(user.getUserName()))
        return false;
      else
        return true;
    }
    return false;
  }

  /**
   * Counts user rows whose row_status is 0, which is the same value canDeleteUser requires. It
   * runs raw SQL through an anonymous SelectQuery, so no User objects are built.
   */
  public int getUsersCount()
  {
    try
    {
      SelectQuery query = new SelectQuery()
      {
        // COUNT returns exactly one row, so processRow adds a single integer to the results.
        protected void processRow(ResultSet rst) throws SQLException
        {
          addResult(rst.getInt(1));
        }

        @Override
        protected Statement prepareStatement(Connection con) throws SQLException
        {
          return con.prepareStatement("SELECT COUNT(1) FROM users WHERE row_status = 0");
        }
      };

      query.run();

      List<Integer> list = query.getResults();

      // The single row collected by processRow makes index 0 the total.
      return list.get(0);
    }
    catch (PersistenceException e)
    {
      // The interface method declares no checked exceptions, so the persistence failure is
      // rethrown unchecked.
      throw new PersistenceRuntimeException(e);
    }
  }

  /**
   * Adds the available_ind = 'Y' condition to the getUsersCount filter, so the result never
   * exceeds getUsersCount.
   */
  public int getAvailableUsersCount()
  {
    try
    {
      SelectQuery query = new SelectQuery()
      {
        protected void processRow(ResultSet rst) throws SQLException
        {
          addResult(rst.getInt(1));
        }

        @Override
        protected Statement prepareStatement(Connection con) throws SQLException
        {
          return con.prepareStatement("SELECT COUNT(1) FROM users WHERE available_ind = 'Y' AND row_status = 0");
        }
      };

      query.run();

      List<Integer> list = query.getResults();

      return list.get(0);
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  /**
   * Each user is loaded, checked and persisted one at a time, with no transaction spanning the
   * list. A failure partway therefore leaves the earlier users saved, and a KeyNotFoundException
   * from loadById ends the loop. Example: ids [a, b, c] where the check passes for a and c gives a
   * and c updated and a returned list of [b].
   */
  public List<User> changeAvailability(List<Id> userlist, boolean isAvailable)
          throws PersistenceException, KeyNotFoundException, ValidationException
  {
    List<User> unmodifiedUsers = new ArrayList<User>();
    UserDbLoader userLoader = UserDbLoader.Default.getInstance();
    UserDbPersister userPersister = UserDbPersister.Default.getInstance();

    // The entitlement is built once and reused for every user in the loop.
    Entitlement entitlement = new Entitlement("system.user.availability.MODIFY");

    for(Id userIdToChange : userlist)
    {
      User user = userLoader.loadById(userIdToChange);
      // The entitlement is evaluated with the loaded user as the subject, not the context user.
      if (SecurityUtil.userHasEntitlement(entitlement, user))
      {
        user.setIsAvailable(isAvailable);

        userPersister.persist(user);
      } else{
        unmodifiedUsers.add(user);
      }
    }

    return unmodifiedUsers;
  }

  /**
   * Keeps the row-status rule in force, so only users whose RowStatus is 0 can be deleted.
   */
  public List<User> removeUsers(List<Id> listToRemove) throws PersistenceException
  {
    return removeUsers(listToRemove, false);
  }

  /**
   * Returns every user that was not deleted: those rejected by canDeleteUser and those whose
   * delete threw an exception. The loop goes on after a failure, so one bad user does not block
   * the others.
   */
  public List<User> removeUsers(List<Id> listToRemove, boolean ignoreRowStatus) throws PersistenceException
  {
    List<User> unremovedUsers = new ArrayList<User>();
    UserDbLoaderEx userLoader = UserDbLoaderEx.Default_2.getInstance();
    UserDbPersister userPersister = UserDbPersister.Default.getInstance();

    for(Id userIdToDelete : listToRemove)
    {
      // Loading regardless of row status lets disabled or pending-delete users still come back as
      // objects, so they can be listed as unremoved.
      User user = userLoader.loadByIdIgnoreRowStatus(userIdToDelete);

      if (!canDeleteUser(ignoreRowStatus, user))
      {
        unremovedUsers.add(user);
      } else {
        try {
          userPersister.delete(user, null);
        } catch (Exception exc) {
          // A violation of this one constraint gets a localized message in the
          // "exception.attribute" attribute for the caller to show. Any other failure is only
          // logged, and both kinds end in the returned list.
          if(ExceptionUtil.isSqlConstraintViolation(exc, "er_eval_session_rater_pk1")) {
            user.getBbAttributes().setString("exception.attribute", LocalizationUtil.getBundleString(
              "clp_evidence_set", "user.manager.delete.eval.failure.msg"));
          } else {
            LogServiceFactory.getInstance().logError("could not delete user: " + userIdToDelete, exc);
          }
          unremovedUsers.add(user);
        }
      }
    }

    return unremovedUsers;
  }

  /**
   * All three conditions must hold: RowStatus equals 0 unless ignoreRowStatus is set, the DELETE
   * entitlement is granted, and isUserRemovable passes. The check short-circuits, so with
   * ignoreRowStatus false and RowStatus 2 the entitlement and context checks never run.
   */
  private boolean canDeleteUser(boolean ignoreRowStatus, User user)
  {
    return (ignoreRowStatus || user.getBbAttributes().getSafeInteger("RowStatus").intValue() == 0) && SecurityUtil.userHasEntitlement(new Entitlement("system.user.DELETE"), user) && isUserRemovable(user);
  }

  public List<User> loadByUserInfoSearch(UserSearch userSearch) throws PersistenceException
  {
    return UserDbLoader.Default.getInstance().loadByUserSearch(userSearch);
  }

  /**
   * The count is read from the given search object; this method issues no query of its own.
   */
  public int loadUserCountByUserInfoSearch(UserSearch userSearch)
  {
    return userSearch.getTotalCount();
  }

  /**
   * Enroll searches are the only ones in this class that set setEnrollSearch(true); the other
   * flags come straight from the caller.
   */
  public List<User> loadByEnrollUserInfoSearch(UserSearch.SearchKey searchKey, SearchOperator searchOp,
                                               String searchText, boolean checkSysRoleEntitlement,
                                               boolean onlyShowEnabled) throws PersistenceException
  {
    UserSearch userSearch = SearchHelper.getNameSearch( searchKey, searchOp, searchText );
    userSearch.setEnrollSearch( true );
    userSearch.setCheckSysRoleEntitlement( checkSysRoleEntitlement );
    userSearch.setOnlyShowEnabled( onlyShowEnabled );
    return UserDbLoader.Default.getInstance().loadByUserSearch(userSearch);
  }

  /**
   * Same as the unpaged variant, except that the paging and sort arguments go to the SearchHelper
   * factory.
   */
  public List<User> loadByEnrollUserInfoSearch(UserSearch.SearchKey searchKey, SearchOperator searchOp, String searchText,
                                               boolean checkSysRoleEntitlement, boolean onlyShowEnabled,
                                               int currentPage, int pageSize,
                                               String sortCol, String sortDir)
    throws PersistenceException
  {
    UserSearch userSearch = SearchHelper.getNameSearch( searchKey, searchOp, searchText, currentPage, pageSize, sortCol, sortDir );
    userSearch.setEnrollSearch( true );
    userSearch.setCheckSysRoleEntitlement( checkSysRoleEntitlement );
    userSearch.setOnlyShowEnabled( onlyShowEnabled );
    return UserDbLoader.Default.getInstance().loadByUserSearch(userSearch);
  }

  /**
   * Builds the same search as the unpaged enroll load but returns its total count instead of
   * loading users.
   */
  public int loadUserCountByEnrollSearch(UserSearch.SearchKey searchKey, SearchOperator searchOp,
                                         String searchText, boolean checkSysRoleEntitlement,
                                         boolean onlyShowEnabled)
  {
    UserSearch userSearch = SearchHelper.getNameSearch( searchKey, searchOp, searchText );
    userSearch.setEnrollSearch( true );
    userSearch.setCheckSysRoleEntitlement( checkSysRoleEntitlement );
    userSearch.setOnlyShowEnabled( onlyShowEnabled );
    return userSearch.getTotalCount();
  }

  /**
   * Restricts UserDbMap to the listed fields, and getPublicUserInfoSearch installs it so that
   * public searches load only these columns. RowStatus is among them, so isUserEnabled can be
   * applied to such users without its exception, and each public-info group is paired with its
   * Show flag.
   */
  private static final FilteredDbObjectMap PublicUserFieldsMap = new FilteredDbObjectMap(UserDbMap.MAP,
                                                                                         new String[]{
                                                                                           // keys required for administration
                                                                                           "id",

                                                                                           // select fields
                                                                                           // -- Flags
                                                                                           "IsInfoPublic", "IsAvailable", "RowStatus",

                                                                                           // -- Name
                                                                                           "FamilyName", "GivenName", "Title", "MiddleName", "OtherName", "Suffix", "UserName",

                                                                                           // -- Public Info
                                                                                           // -- -- Email
                                                                                           "ShowEmailInfo", "Email",

                                                                                           // -- -- Address
                                                                                           "ShowAddressInfo", "Street1", "Street2", "City", "State", "ZipCode", "Country",

                                                                                           // -- -- Work Information
                                                                                           "ShowWorkInfo", "Company", "JobTitle", "BusinessPhone1", "BusinessFax",

                                                                                           // -- -- Additional Contact Information
                                                                                           "ShowAddContactInfo", "HomePhone1", "MobilePhone", "WebPage",

                                                                                           "CloudAvatarURL", "CloudId"
                                                                                         });

  /**
   * Passes usePaging false, so the zero and null paging and sort arguments are never read.
   */
  public List<User> loadByPublicUserInfoSearch(UserSearch.SearchKey searchKey, SearchOperator searchOp,
                                               String searchText)
          throws PersistenceException
  {
    UserSearch userSearch = getPublicUserInfoSearch(searchKey, searchOp, searchText, false, 0, 0, null, null);
    return UserDbLoader.Default.getInstance().loadByUserSearch(userSearch);
  }


  public List<User> loadByPublicUserInfoSearch(UserSearch.SearchKey searchKey, SearchOperator searchOp, String searchText,
                                              int currentPage, int pageSize,
                                              String sortCol, String sortDir)
    throws PersistenceException
  {
    UserSearch userSearch = getPublicUserInfoSearch(searchKey, searchOp, searchText, true, currentPage, pageSize, sortCol, sortDir);
    return UserDbLoader.Default.getInstance().loadByUserSearch(userSearch);
  }

  /**
   * Builds the same unpaged public search as the loader and returns its total count.
   */
  public int loadUserCountByPublicUserInfoSearch(UserSearch.SearchKey searchKey, SearchOperator searchOp, String searchText)
  {
    UserSearch userSearch = getPublicUserInfoSearch(searchKey, searchOp, searchText, false, 0, 0, null, null);
    return userSearch.getTotalCount();
  }

  /**
   * The caller can choose only the search key, operator, text and paging. The remaining flags are
   * fixed: the public field map, no enroll search, no system-role entitlement check, enabled users
   * only, and public info only.
   */
  private UserSearch getPublicUserInfoSearch(UserSearch.SearchKey searchKey, SearchOperator searchOp,
                                             String searchText, boolean usePaging,
                                             int currentPage, int pageSize,
                                             String sortCol, String sortDir)
  {
    UserSearch userSearch;

    // Paging decides only which factory overload builds the search; every flag set afterwards is
    // the same either way.
    if(usePaging)
    {
      userSearch = SearchHelper.getNameSearch(searchKey, searchOp, searchText, currentPage, pageSize, sortCol, sortDir);
    }
    else
    {
      userSearch = SearchHelper.getNameSearch(searchKey, searchOp, searchText);
    }

    userSearch.overrideFieldsMap(PublicUserFieldsMap);
    userSearch.setEnrollSearch(false);
    userSearch.setCheckSysRoleEntitlement(false);
    userSearch.setOnlyShowEnabled(true);
    userSearch.setPublicInfoOnly(true);
    // Users with a hidden email are excluded only when the search key is Email. For a key such as
    // UserName they stay in the results.
    userSearch.setExcludeUsersWithHiddenEmail(UserSearch.SearchKey.Email.equals(searchKey));
    return userSearch;
  }

  /**
   * The activityCount string goes to the SearchHelper factory unparsed, unlike the enrollment
   * searches, which parse their count here.
   */
  public List<User> loadByLastAccessSearch(UserSearch.SearchKey searchKey, SearchOperator searchOp,
                                           String searchText, String activityCount,
                                           boolean checkSysRoleEntitlement, boolean onlyShowEnabled) throws PersistenceException
  {
    UserSearch userSearch = SearchHelper.getLastAccessSearch(searchKey, searchOp, searchText, activityCount);
    userSearch.setEnrollSearch( false );
    userSearch.setCheckSysRoleEntitlement( checkSysRoleEntitlement );
    userSearch.setOnlyShowEnabled( onlyShowEnabled );
    return UserDbLoader.Default.getInstance().loadByUserSearch( userSearch );
  }

  public List<User> loadByLastAccessSearch(UserSearch.SearchKey searchKey, SearchOperator searchOp,
                                           String searchText, String activityCount,
                                           boolean checkSysRoleEntitlement, boolean onlyShowEnabled,
                                           int currentPage, int pageSize, String sortCol,
                                           String sortDir)
    throws PersistenceException
  {
    UserSearch userSearch = SearchHelper.getLastAccessSearch(searchKey, searchOp, searchText, activityCount, currentPage, pageSize,
      sortCol, sortDir);
    userSearch.setEnrollSearch( false );
    userSearch.setCheckSysRoleEntitlement( checkSysRoleEntitlement );
    userSearch.setOnlyShowEnabled( onlyShowEnabled );
    return UserDbLoader.Default.getInstance().loadByUserSearch( userSearch );
  }

  /**
   * Builds the same search as the unpaged last-access load and returns its total count.
   */
  public int loadUserCountByLastAccessSearch(UserSearch.SearchKey searchKey, SearchOperator searchOp,
                                             String searchText, String activityCount,
                                             boolean checkSysRoleEntitlement, boolean onlyShowEnabled)
  {
    UserSearch userSearch = SearchHelper.getLastAccessSearch(searchKey, searchOp, searchText, activityCount);
    userSearch.setEnrollSearch( false );
    userSearch.setCheckSysRoleEntitlement( checkSysRoleEntitlement );
    userSearch.setOnlyShowEnabled( onlyShowEnabled );
    return userSearch.getTotalCount();
  }

  /**
   * The array is copied into a list for getRoleSearch. A null array fails in the for-each, and an
   * empty one gives an empty id list.
   */
  public List<User> loadBySystemRoleSearch(String[] idArray, boolean checkSysRoleEntitlement,
                                           boolean onlyShowEnabled)
    throws PersistenceException
  {
    List<String> idList = new ArrayList<String>();

    for (String id : idArray)
    {
      idList.add(id);
    }

    UserSearch userSearch = SearchHelper.getRoleSearch(idList);

    userSearch.setEnrollSearch( false );
    userSearch.setCheckSysRoleEntitlement( checkSysRoleEntitlement );
    userSearch.setOnlyShowEnabled( onlyShowEnabled );

    return UserDbLoader.Default.getInstance().loadByUserSearch(userSearch);
  }

  /**
   * Paged form of the system role search; the flags are set the same way.
   */
  public List<User> loadBySystemRoleSearch(String[] idArray,
                                           boolean checkSysRoleEntitlement,
                                           boolean onlyShowEnabled,
                                           int currentPage,
                                           int pageSize, String sortCol,
                                           String sortDir)
    throws PersistenceException
  {
    List<String> idList = new ArrayList<String>();

    for (String id : idArray)
    {
      idList.add(id);
    }

    UserSearch userSearch = SearchHelper.getRoleSearch(idList, currentPage, pageSize, sortCol, sortDir);

    userSearch.setEnrollSearch( false );
    userSearch.setCheckSysRoleEntitlement( checkSysRoleEntitlement );
    userSearch.setOnlyShowEnabled( onlyShowEnabled );

    return UserDbLoader.Default.getInstance().loadByUserSearch(userSearch);
  }

  /**
   * Builds the same role search as the unpaged load and returns its total count.
   */
  public int loadUserCountBySystemRoleSearch(String[] idArray,
                                             boolean checkSysRoleEntitlement,
                                             boolean onlyShowEnabled)
  {
    List<String> idList = new ArrayList<String>();

    for (String id : idArray)
    {
      idList.add(id);
    }

    UserSearch userSearch = SearchHelper.getRoleSearch(idList);

    userSearch.setEnrollSearch( false );
    userSearch.setCheckSysRoleEntitlement( checkSysRoleEntitlement );
    userSearch.setOnlyShowEnabled( onlyShowEnabled );

    return userSearch.getTotalCount();
  }

  /**
   * Defaults to checking the system-role entitlement and to including users that are not enabled.
   */
  public List<User> loadByEnrollmentSearch(SearchOperator searchOp, String count, Boolean isCourse) throws PersistenceException
  {
    return loadByEnrollmentSearch( searchOp, count, isCourse, true, false );
  }

  /**
   * The count arrives as text. When StringUtil.notEmpty rejects it, 0 is used; otherwise it is
   * parsed, so "5" becomes 5 and "abc" throws NumberFormatException from Integer.parseInt.
   */
  public List<User> loadByEnrollmentSearch(SearchOperator searchOp, String count, Boolean isCourse,
                                           boolean checkSysRoleEntitlement, boolean onlyShowEnabled) throws PersistenceException
  {
    int iCount = 0;

    if (StringUtil.notEmpty(count))
    {
      iCount = Integer.parseInt(count);
    }
    UserSearch userSearch = SearchHelper.getEnrollmentSearch(iCount, searchOp, isCourse);
    userSearch.setEnrollSearch( false );
    userSearch.setCheckSysRoleEntitlement( checkSysRoleEntitlement );
    userSearch.setOnlyShowEnabled( onlyShowEnabled );
    return UserDbLoader.Default.getInstance().loadByUserSearch(userSearch);
  }

  /**
   * Uses the same defaults as the unpaged short form: the entitlement check on, and not only
   * enabled users.
   */
  public List<User> loadByEnrollmentSearch(SearchOperator searchOp, String count, Boolean isCourse, int currentPage,
                                            int pageSize, String sortCol, String sortDir)
    throws PersistenceException
  {
    return loadByEnrollmentSearch(searchOp, count, isCourse, true, false, currentPage,
      pageSize, sortCol, sortDir);
  }

  public List<User> loadByEnrollmentSearch(SearchOperator searchOp, String count, Boolean isCourse,
                                           boolean checkSysRoleEntitlement, boolean onlyShowEnabled,
                                           int currentPage,int pageSize, String sortCol,
                                           String sortDir)
    throws PersistenceException
  {
    int iCount = 0;

    if (StringUtil.notEmpty(count))
    {
      iCount = Integer.parseInt(count);
    }
    UserSearch userSearch = SearchHelper.getEnrollmentSearch(iCount, searchOp, isCourse, currentPage, pageSize, sortCol, sortDir);
    userSearch.setEnrollSearch( false );
    userSearch.setCheckSysRoleEntitlement( checkSysRoleEntitlement );
    userSearch.setOnlyShowEnabled( onlyShowEnabled );
    return UserDbLoader.Default.getInstance().loadByUserSearch(userSearch);
  }

  /**
   * Parses the count the same way as the loaders, then returns the search's total count.
   */
  public int loadUserCountByEnrollmentSearch(SearchOperator searchOp, String count, Boolean isCourse,
                                             boolean checkSysRoleEntitlement, boolean onlyShowEnabled)
  {
    int iCount = 0;

    if (StringUtil.notEmpty(count))
    {
      iCount = Integer.parseInt(count);
    }
    UserSearch userSearch = SearchHelper.getEnrollmentSearch(iCount, searchOp, isCourse);
    userSearch.setEnrollSearch( false );
    userSearch.setCheckSysRoleEntitlement( checkSysRoleEntitlement );
    userSearch.setOnlyShowEnabled( onlyShowEnabled );
    return userSearch.getTotalCount();
  }

  /**
   * The Calendar goes to the factory as given; this method does no date handling of its own.
   */
  public List<User> loadByLoginDateSearch(SearchOperator searchOp, Calendar loginDate, boolean checkSysRoleEntitlement,
                                          boolean onlyShowEnabled)
    throws PersistenceException
  {
    UserSearch userSearch = SearchHelper.getLoginDateSearch(searchOp, loginDate);
    userSearch.setEnrollSearch( false );
    userSearch.setCheckSysRoleEntitlement( checkSysRoleEntitlement );
    userSearch.setOnlyShowEnabled( onlyShowEnabled );
    return UserDbLoader.Default.getInstance().loadByUserSearch(userSearch);
  }

  public List<User> loadByLoginDateSearch(SearchOperator searchOp, Calendar loginDate, boolean checkSysRoleEntitlement,
                                          boolean onlyShowEnabled, int currentPage, int pageSize, String sortCol,
                                          String sortDir)
    throws PersistenceException
  {
    UserSearch userSearch = SearchHelper.getLoginDateSearch(searchOp, loginDate, currentPage, pageSize, sortCol, sortDir);
    userSearch.setEnrollSearch( false );
    userSearch.setCheckSysRoleEntitlement( checkSysRoleEntitlement );
    userSearch.setOnlyShowEnabled( onlyShowEnabled );
    return UserDbLoader.Default.getInstance().loadByUserSearch(userSearch);
  }

  /**
   * Builds the same login-date search as the unpaged load and returns its total count.
   */
  public int loadUserCountByLoginDateSearch(SearchOperator searchOp, Calendar loginDate,
                                            boolean checkSysRoleEntitlement, boolean onlyShowEnabled)
  {
    UserSearch userSearch = SearchHelper.getLoginDateSearch(searchOp, loginDate);
    userSearch.setEnrollSearch( false );
    userSearch.setCheckSysRoleEntitlement( checkSysRoleEntitlement );
    userSearch.setOnlyShowEnabled( onlyShowEnabled );
    return userSearch.getTotalCount();
  }

  public List<User> loadUsersByPortalRole(Id portalRoleId) throws PersistenceException
  {
    return UserDbLoader.Default.getInstance().loadByPortalRoleId(portalRoleId);
  }

  /**
   * Uses the extended loader's loadById, whereas the next method bypasses the row-status filter.
   */
  public User loadUserByUserId(Id userId) throws PersistenceException
  {
    return UserDbLoaderEx.Default_2.getInstance().loadById(userId);
  }

  public User loadUserByUserIdIgnoreRowStatus(Id userId) throws PersistenceException
  {
    return UserDbLoaderEx.Default_2.getInstance().loadByIdIgnoreRowStatus(userId);
  }

  public User loadUserByUserRole(Id userPortalRoleId) throws PersistenceException
  {
    return UserDbLoader.Default.getInstance().loadUserByUserRole(userPortalRoleId);
  }

  public Id saveUser(User user, String[] portalRoles, String[] systemRoles,
                     boolean isInsert) throws PersistenceException, ValidationException
  {
    // Element 0 is the primary portal role. When the array is null, or on insert when element 0 is
    // null, the role defaults to "STUDENT". On update a null element 0 leaves the user's portal
    // role unchanged, so [null, "X"] keeps the primary role and still saves X as a secondary role.
    // A non-null array must have at least one element.
    String portalPrimaryRole = (portalRoles == null || (portalRoles[0] == null && isInsert)) ? "STUDENT" : portalRoles[0];

    if (portalPrimaryRole != null)
    {
      try
      {
        PortalRole primary = PortalRoleDbLoader.Default.getInstance().loadByRoleId(portalPrimaryRole);
        user.setPortalRole(primary);
        user.setPortalRoleId(primary.getId());
      }
      catch (KeyNotFoundException ke)
      {
        PortalRole sprimary = PortalRoleDbLoader.Default.getInstance().loadDefault();
        user.setPortalRole(sprimary);
        user.setPortalRoleId(sprimary.getId());
      }
    }

    List<User.SystemRole> systemRoleValues = new ArrayList<User.SystemRole>();
    if (systemRoles != null)
    {
      for (String fieldName : systemRoles)
      {
        // Empty strings and nulls are skipped, so an array of only blanks is treated like null.
        if (StringUtil.notEmpty(fieldName))
        {
          User.SystemRole systemRole = User.SystemRole.fromFieldName(fieldName);
          systemRoleValues.add(systemRole);
        }
      }
    }
    // With no system roles given the user gets DEFAULT. OBSERVER or GUEST must stand alone:
    // ["OBSERVER"] passes, but ["OBSERVER", "X"] throws before anything is persisted.
    if (systemRoleValues.isEmpty())
    {
      systemRoleValues.add(User.SystemRole.DEFAULT);
    } else if(systemRoleValues.size() > 1 && (systemRoleValues.contains(User.SystemRole.OBSERVER) || systemRoleValues.contains(User.SystemRole.GUEST))) {
      throw new ValidationException("observer and guest roles cannot be combined with other system roles");
    }

    // The first role in input order becomes the primary role on the user row; any roles left in
    // the list are saved as secondary roles further down.
    User.SystemRole primarySyRole = systemRoleValues.remove(0);

    user.setSystemRole(primarySyRole);

    // The user must be persisted before the role rows so that, on insert, user.getId() holds the
    // new id those rows refer to.
    UserDbPersister.Default.getInstance().persist(user);

    UserRoleDbPersister urPersister = UserRoleDbPersister.Default.getInstance();

    if (portalRoles != null)
    {
      // On update the existing secondary portal-role rows are deleted first, so the array replaces
      // them rather than adding to them. When portalRoles is null the existing secondary roles
      // stay as they are.
      if (!isInsert)
      {
        List<UserRole> secondaryRoles = UserRoleDbLoader.Default.getInstance().loadByUserId(user.getId());
        for (UserRole sRole : secondaryRoles)
        {
          urPersister.deleteById(sRole.getId(), true);
        }
      }
      // Starts at 1 because element 0 was handled as the primary role; null entries are skipped.
      // An unknown secondary role id is not caught here, so it throws after the user row has
      // already been saved.
      for (int k = 1; k < portalRoles.length; k++)
      {
        String roleName = portalRoles[k];
        if (roleName != null)
        {
          PortalRole pr = PortalRoleDbLoader.Default.getInstance().loadByRoleId(roleName);
          UserRole ur = new UserRole();
          ur.setUserId(user.getId());
          ur.setPortalRoleId(pr.getId());
          urPersister.persist(ur);
        }
      }
    }
    // Flushed after the role rows change so that no cached portal-role entry for this user stays
    // in effect.
    UserPortalRoleCache.getInstance().flushEntry(user.getId());

    // Save the remaining (secondary) system roles for the user in the default domain
    List<String> szSecondarySysRoleValues = new ArrayList<String>();
    // With one system role or none given, this list is empty and an empty array is passed on.
    for (User.SystemRole systemRole : systemRoleValues)
    {
      szSecondarySysRoleValues.add(systemRole.getIdentifier());
    }

    DomainManager domMgr = DomainManagerFactory.getInstance();
    // The default domain is identified to saveDomainAdminView by its external id string.
    domMgr.saveDomainAdminView(domMgr.getDefaultDomain().getId().toExternalString(), user, szSecondarySysRoleValues.toArray(new String[szSecondarySysRoleValues.size()]));

    return user.getId();
  }

  /**
   * Goes through UserManagerFactory rather than calling this instance, so the search is handled by
   * whichever manager the factory returns.
   */
  public List<User> executeSearch(UserSearch userSearch) throws PersistenceException
  {
    List<User> users = UserManagerFactory.getInstance().loadByUserInfoSearch(userSearch);

    return users;
  }

  /**
   * Also goes through the factory, so the count comes from that manager's
   * loadUserCountByUserInfoSearch.
   */
  public int executeSearchCount(UserSearch userSearch) throws PersistenceException
  {
    int count = UserManagerFactory.getInstance().loadUserCountByUserInfoSearch(userSearch);
    return count;
  }
}
