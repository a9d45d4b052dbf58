package blackboard.persist.user.observer.impl;

import blackboard.data.registry.RegistryEntry;
import blackboard.data.registry.UserRegistryEntry;
import blackboard.data.user.User;
import blackboard.db.DbUtil;
import blackboard.db.SQLFunctionHelper;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.SearchHelper;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.IdWrapper;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.registry.UserRegistryEntryDbPersister;
import blackboard.persist.user.UserDbLoader;
import blackboard.persist.user.UserSearch;
import blackboard.persist.user.impl.ObserverAssociationDbMap;
import blackboard.persist.user.impl.ObserverUtil;
import blackboard.persist.user.impl.UserDbMap;
import blackboard.persist.user.observer.Observee;
import blackboard.persist.user.observer.Observer;
import blackboard.persist.user.observer.ObserverAssociationManagerFactory;
import blackboard.persist.user.observer.ObserverDTO;
import blackboard.persist.user.observer.ObserverException;
import blackboard.persist.user.observer.ObserverManager;
import blackboard.persist.user.observer.ObserverManagerHelper;
import blackboard.persist.user.observer.ObserverType;
import blackboard.persist.user.observer.ObserverUserStrategyFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.authentication.UserRegistryDbUtil;
import blackboard.platform.user.impl.UserManagerImpl;
import blackboard.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * ObserverManagerImpl
 *
 */
public class ObserverManagerImpl extends UserManagerImpl implements ObserverManager
{
  /**
   * Description of the Method
   *
   * @param primaryUser
   *          A fully-loaded Observer type User object.
   * @param targets
   *          An array of Observee username strings.
   *
   */
  public void associate(User primaryUser, String[] targets)
  {
    // Every failure is collected rather than thrown at once, so one bad username does not stop the
    // rest of the targets from being associated.
    List<Exception> errors = new ArrayList<Exception>();

    // Get a table of observer usernames one time.
    List<String> associationNames = new ArrayList<String>();
    for (User association : loadAssociationsAsUserByAllStatus(primaryUser))
    {
      associationNames.add(association.getUserName());
    }

    String primaryName = primaryUser.getUserName();
    // Duplicate usernames in targets collapse here, so a name listed twice is processed and
    // reported once; iteration order follows the set, not the input array.
    Set<String> targetSet = new HashSet<String>(Arrays.asList(targets));

    for (String userName : targetSet)
    {

      // An empty name and the primary user's own name both fall through to the same "self" error
      // message.
      if (!StringUtil.isEmpty(userName) && !userName.equals(primaryName))
      {
        // Compared against every existing association regardless of status, so a link to an
        // unavailable or disabled user still counts as already associated.
        if (associationNames.contains(userName))
        {
          errors.add(new ObserverException(getBundle().getString("error.observer.already.associated", primaryName, userName)));
        }
        else
        {
          try
          {
            User targetUser = UserDbLoader.Default.getInstance().loadByUserName(userName);
            associateObserv(primaryUser, targetUser);
          }
          catch (ObserverException e)
          {
            errors.add(e);
          }
          catch (PersistenceException e)
          {
            ObserverException badUserOe = badUserException(e, userName);
            errors.add(badUserOe);
          }
        }
      }
      else
      {
        errors.add(new ObserverException(getBundle().getString("error.observer.self")));
      }
    }

    // The combined message is a sequence of "<li> " items, one per failure; the caller is expected
    // to render it as list content. Successful associations made before a failure are not rolled
    // back.
    if (!errors.isEmpty())
    {
      StringBuilder sb = new StringBuilder();
      for (Exception error : errors)
      {
        sb.append("<li> " + error.getMessage());
      }
      throw new ObserverException(sb.toString());
    }
  }

  /**
   * Description of the Method
   *
   * @param primaryUser
   *          A fully-loaded Observer|Observee type User object.
   * @param targets
   *          A list of primary keys.
   *
   */
  public void dissociate(User primaryUser, List<String> targets)
  {
    List<Exception> errors = new ArrayList<Exception>();

    for (String pkString : targets)
    {
      // Targets are matched against the primary user's external id string, so only that exact form
      // is recognised as self.
      if (!StringUtil.isEmpty(pkString) && !pkString.equals(primaryUser.getId().toExternalString()))
      {
        try
        {
          Id targetId = Id.generateId(User.DATA_TYPE, pkString);
          // Passing true here lets users that a plain load would skip be loaded, so associations
          // with such users can still be removed.
          User targetUser = UserDbLoader.Default.getInstance().loadById(targetId, null, true);
          dissociateObserv(primaryUser, targetUser);
        }
        catch (ObserverException e)
        {
          errors.add(e);
        }
        catch (PersistenceException e)
        {
          ObserverException badUserOe = badUserException(e, pkString);
          errors.add(badUserOe);
        }
      }
      else
      {
        errors.add(new ObserverException(getBundle().getString("error.observer.self")));
      }
    }

    if (!errors.isEmpty())
    {
      StringBuilder sb = new StringBuilder();
      for (Exception error : errors)
      {
        sb.append("<li> " + error.getMessage());
      }
      throw new ObserverException(sb.toString());
    }
  }

  /**
   * Description of the Method
   *
   * @param observee
   *          The user for associating.
   * @param observer
   *          The user for associating. The observer could be an observer
   *          or an observee.
   */
  public void associateObserver(User observee, User observer)
  {
    // Argument order does not matter here: associateObserv reorders the pair by role before
    // running the query.
    associateObserv(observer, observee);
  }

  public void associateObservee(User observer, User observee)
  {
    associateObserv(observer, observee);
  }

  public void dissociateObservee(User observer, User observee)
  {
    dissociateObserv(observer, observee);
  }

  public void dissociateObserver(User observee, User observer)
  {
    dissociateObserv(observer, observee);
  }

  /**
   * Associate a pair of Observers.
   *
   * @param user1
   *          One user of the pair.
   * @param user2
   *          The other user of the pair.
   */
  private void associateObserv(User user1, User user2)
  {
    // Throws ObserverException when neither ordering gives a valid observer and a valid observee;
    // nothing is written in that case.
    List<User> associatePair = getOrderedObserverPair(user1, user2);
    User observer = associatePair.get(0);
    User observee = associatePair.get(1);

    // note that we do not perform any security validation here.
    ObserverUserStrategyFactory.newAssociateQuery().runQuery(observer, observee);
  }

  /**
   * Fetch the pair of Observers in the order Observer-Observee User type
   * Observee User objects.
   *
   * @param user1
   * @param user2
   * @return An ordered pair of Observers as a List<User> where the first
   *         element is the Observer and the second is the Observee. If neither
   *         order gives a valid observer and a valid observee, throw an
   *         ObserverException
   */
  private List<User> getOrderedObserverPair(User user1, User user2) throws ObserverException
  {
    User observer = null;
    User observee = null;

    // If both users qualify in both directions, the order given wins, so user1 becomes the
    // observer.
    if (isValidObserver(user1) && isValidObservee(user2))
    {
      observer = user1;
      observee = user2;
    }
    else if (isValidObserver(user2) && isValidObservee(user1)) // swap them
    {
      observer = user2;
      observee = user1;
    }
    else
    {
      String msg = getBundle().getString("error.observer.associate", user1.getUserName(), user2.getUserName());
      throw new ObserverException(msg);
    }
    // Always a two-element list, with the observer at index 0 and the observee at index 1.
    return Arrays.asList(new User[] { observer, observee });
  }

  /**
   * Dissociate an observer and observee.
   *
   * @param user1
   *          One user of the pair.
   * @param user2
   *          The other user of the pair.
   */
  private void dissociateObserv(User user1, User user2)
  {
    try
    {
      List<User> associatePair = getOrderedObserverPair(user1, user2);
      User observer = associatePair.get(0);
      User observee = associatePair.get(1);
      dissociateOrderedPair(observer, observee);
    }
    catch (ObserverException e)
    {
      // attempt to eat this exception and try the other direction
      // since it may be a valid pair in the other direction.
      dissociateOrderedPair(user1, user2);
      dissociateOrderedPair(user2, user1);
    }
  }

  private void dissociateOrderedPair(User observer, User observee)
  {
    // clear the current_observee setting for the observer
    // so it does not persist after the disconnect.
    if (isMyCurrentObservee(observer, observee))
    {
      // A failure to clear the current observee setting is ignored, so the association itself is
      // still removed.
      try
      {
        UserRegistryEntryDbPersister.Default.getInstance().deleteByKeyAndUserId("current_observee",
            observer.getId(), true);
      }
      catch (PersistenceException e)
      {
      }
    }
    ObserverUserStrategyFactory.newDisassociateQuery().runQuery(observer, observee);
  }

  /**
   * Load a list of Observers.
   *
   * @return A list of Observers.
   * @throws ObserverException
   *           is thrown any kind of persistence exception occured.
   */
  public List<User> loadObservers()
  {
    UserSearch roleSearch;
    try
    {
      // Selects users by the "Observer" role name; a failure is logged and rethrown as
      // ObserverException.
      roleSearch = SearchHelper.getRoleSearch(Arrays.asList(new String[] { "Observer" }));
      return UserDbLoader.Default.getInstance().loadByUserSearch(roleSearch);
    }
    catch (PersistenceException e)
    {
      final String message = "The Observers' info is not available.";
      ObserverException oe = new ObserverException(message, e);
      LogServiceFactory.getInstance().logError(message, oe);
      throw oe;
    }
  }

  /**
   * Load a list of Observees associated with an Observer.
   *
   * @param observer
   *          The Observer object of whom you would like to get the associated
   *          Observee information.
   * @return A list of Observees.
   * @throws ObserverException
   *           is thrown if any kind of persistence exception occured.
   */
  public List<ObserverType> loadObservees(ObserverType observer)
  {
    return loadObservees(observer.user());
  }

  public List<ObserverType> loadObservees(User observer)
  {
    try
    {
      List<ObserverType> observees = new ArrayList<ObserverType>();
      List<User> bbusers = UserDbLoader.Default.getInstance().loadObservedByObserverId(observer.getId());
      for (User user : bbusers)
      {
        Observee observee = new Observee(user);
        // Each observee carries a back reference to the observer it was loaded for.
        observee.setCurrentObserver(new Observer(observer));
        observees.add(observee);
      }

      return observees;
    }
    catch (KeyNotFoundException kfe)
    {
      final String message = observer.getUserName() + " does not exist.";
      ObserverException oe = new ObserverException(message, kfe);
      LogServiceFactory.getInstance().logError(message, oe);
      throw oe;
    }
    catch (PersistenceException pe)
    {
      final String message = "The observees of " + observer.getUserName() + " are not available.";
      ObserverException oe = new ObserverException(message, pe);
      LogServiceFactory.getInstance().logError(message, oe);
      throw oe;

    }
  }

  /**
   * Let me know (and me only) the list of my Observees or Observers. Load the
   * list of my associates with info that identifies Observee-Observer
   * relationship and their availability status.
   *
   * @param user
   *          the Observer or Observee of whom we want to get the associated
   *          Observee or Observer information.
   * @return List<ObserverDTO>
   * @throws ObserverException
   *           is thrown if any kind of persistence exception occured.
   */
  public List<ObserverDTO> loadAssociationsAsDTOByAvailableStatus(User user)
  {
    try
    {
      SelectQuery query = new ObserverFindDTOWithCourseCountByAvailableStatusQuery(user);
      query.run();
      List<ObserverDTO> dtoList = new QueryLoader<ObserverDTO>().getResults(query);
      // This runs after the query so the flag reflects the observer's saved current observee;
      // non-observers leave every flag untouched.
      setDTOCurrentObservee(user, dtoList);
      return dtoList;
    }
    catch (PersistenceException e)
    {
      throw new ObserverException(e);
    }
  }

  /**
   * A convenience method to provide a context for ObserverDTO builder.
   *
   * @param user
   * @return List<ObserverDTO>
   */
  public List<ObserverDTO> loadAssociationsAsDTOByAllStatus(User user)
  {
    List<ObserverDTO> dtoList = ObserverUserStrategyFactory.newDTOFindByAllStatusQuery().runQueryForDTO(user);
    setDTOCurrentObservee(user, dtoList);
    return dtoList;
  }

  public List<User> loadAssociationsAsUserByAllStatus(User user)
  {
    return ObserverUserStrategyExecutor.newUserFindByAllStatusQuery().runQueryForUser(user);
  }

  public List<User> loadAssociationsAsUserByAvailableStatus(User user)
  {
    return ObserverUserStrategyExecutor.newUserFindByAvailableStatusQuery().runQueryForUser(user);
  }

  public boolean isValidObserver(Id userId) throws KeyNotFoundException, PersistenceException
  {
    return ObserverUtil.isObserver(UserDbLoader.Default.getInstance().loadById(userId));
  }

  public boolean isValidObserver(User observer)
  {
    return ObserverUtil.isObserver(observer);
  }

  public boolean isValidObservee(User observee)
  {
    return ObserverUtil.canBeObservee(observee);
  }

  public void setCurrentObservee(User observer, String userName)
  {
    try
    {
      User targetUser = UserDbLoader.Default.getInstance().loadByUserName(userName);
      setCurrentObservee(observer, targetUser);
    }
    catch (PersistenceException e)
    {
      throw new ObserverException(getBundle().getString("error.observer.switch"), e);
    }
  }

  public void setCurrentObservee(User observer, User observee)
  {
    // A switch is refused unless the observee is among the observer's available associations, not
    // just any association.
    if (isValidObserver(observer) && isValidObservee(observee) && isMyObservee(observer, observee))
    {
      try
      {
        // The old entry is deleted before the new one is inserted, so the registry holds at most
        // one current_observee per observer.
        UserRegistryEntryDbPersister.Default.getInstance().deleteByKeyAndUserId("current_observee",
            observer.getId(), false);
        // The registry stores the bare pk1 string, not the external id, and isCurrentObservee
        // compares against the same form.
        String observeePk1 = IdWrapper.getPk1AsString(observee.getId());
        UserRegistryDbUtil.insertUserRegistryEntry(observer.getId(), "current_observee", observeePk1);
      }
      catch (Exception e)
      {
        throw new ObserverException(getBundle().getString("error.observer.switch"), e);
      }
    }
    else
    {
      throw new ObserverException(getBundle().getString("error.observer.switch"));
    }
  }

  private void setDTOCurrentObservee(User observer, List<ObserverDTO> dtoList)
  {
    if (isValidObserver(observer))
    {
      User currentObservee = getCurrentObservee(observer);
      // With no current observee, the DTO flags are left at whatever value the DTOs already held.
      if (currentObservee != null)
      {
        Id currentId = currentObservee.getId();
        for (ObserverDTO dto : dtoList)
        {
          boolean current = dto.getId().equals(currentId);
          dto.setIsCurrentObservee(current);
        }
      }
    }
  }

  /**
   * Looks up the observee list to see if an observee is among them.
   *
   * @param observer
   *          The observer to get the observee from.
   * @param observee
   *          The observee to check
   * @return True if it is part of the list; false otherwise.
   */
  private boolean isMyObservee(User observer, User observee)
  {
    List<User> observees = loadAssociationsAsUserByAvailableStatus(observer);
    for (Object user : observees)
    {
      // Matching is by username, not by id.
      if (((User) user).getUserName().equals(observee.getUserName()))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Given an observer, check to see if an observee is my current observee.
   *
   * @param observer
   *          The observer to check
   * @param observee
   *          The observee to check
   * @return True if observee is my current observee.
   */
  private boolean isMyCurrentObservee(User observer, User observee)
  {
    String myPk1 = IdWrapper.getPk1AsString(observee.getId());
    return isCurrentObservee(observer, myPk1);
  }

  /**
   * Determine if the observee is the current observee. Do not switch. The
   * setting in the user registry is used first; when no setting is found
   * there, the observee from getCurrentObservee is used.
   *
   * @param observer
   * @param observee
   * @return boolean if observee is current observee
   */
  public boolean isMyCurrentObservee(User observer, ObserverDTO observee)
  {
    String myPk1 = IdWrapper.getPk1AsString(observee.getId());
    return isCurrentObservee(observer, myPk1);
  }

  /**
   * Determine if the observeePk1 is the current observee.
   *
   * @param observer
   * @param observeePk1
   * @return boolean if observee is current observee
   */
  private boolean isCurrentObservee(User observer, String observeePk1)
  {
    String currPk1 = getCurrentObserveeValue(observer);

    // An empty registry value, including a failed read, falls back to the first entry from the
    // association manager, so an observer with no saved choice still has a current observee.
    if (StringUtil.isEmpty(currPk1))
    {
      User currentObservee = getCurrentObservee(observer);
      if (currentObservee == null)
      {
        return false;
      }
      currPk1 = IdWrapper.getPk1AsString(currentObservee.getId());
    }
    // This is a plain string comparison of pk1 values, so both sides must come from
    // IdWrapper.getPk1AsString.
    return observeePk1.equals(currPk1);
  }

  /**
   * Get the current observee of the observer: the first entry of the list
   * loaded by the observer association manager, or null if it is empty.
   *
   * @param observer
   *          The observer to check
   * @return
   */
  public User getCurrentObservee(User observer)
  {
    List<User> currentList = ObserverAssociationManagerFactory.getInstance().loadCurrentObserveeAsList(observer);
    if (!currentList.isEmpty())
    {
      return currentList.get(0);
    }
    return null;
  }

  /**
   * Load the "current_observee" pref value. It is from the PK1 of the user the
   * observer is spying on currently.
   *
   * @param observer
   *          User to determine if current observee belongs to
   * @return String value of the PK1 of the current observee. It gets parsed out
   *         into Id format by the caller.
   */
  private String getCurrentObserveeValue(User observer)
  {
    List<UserRegistryEntry> entries = null;
    try
    {
      // A read failure is swallowed and treated like an absent entry, returning "".
      entries = UserRegistryDbUtil.selectUserRegistryEntries(observer.getId(), "current_observee");
    }
    catch (PersistenceException e)
    {
      // TODO LOG THIS
    }
    if (null == entries || entries.isEmpty())
    {
      return "";
    }
    // Only the first entry is used if several exist.
    RegistryEntry entry = entries.get(0);
    if (entry == null)
    {
      return "";
    }

    return entry.getValue();
  }

  /**
   * The List of Ids is composed of course IDs wherein the observer can see the
   * observee's access to the tool.
   *
   * @param applicationHandle
   *          the handle of the tool (e.g. journals, blogs, wikis).
   * @param observeeUserId
   *          the User Id of the Observee.
   * @return List of course Ids where the observer can see the observee's tools.
   */
  public List<Id> getCourseIdsObserversCanSeeTool(String applicationHandle, Id observeeUserId)
  {
    return ObserverUtil.getCourseIdsObserversCanSeeTool(applicationHandle, observeeUserId);
  }

  private ObserverException badUserException(Exception e, String userName)
  {
    String eNoUser = getBundle().getString("error.observer.no_user", userName);

    // Builds "no user" text paired with the cause message using the common bundle's colon-pair
    // format.
    String userError = BundleManagerFactory.getInstance().getBundle("common")
        .getString("common.pair.colon", eNoUser, e.getMessage());
    return new ObserverException(userError);
  }

  private BbResourceBundle getBundle()
  {
    return BundleManagerFactory.getInstance().getBundle("observer");
  }

  // fetch a list of ObserverDTO objects with a count of enrollments.
  private static class ObserverFindDTOWithCourseCountByAvailableStatusQuery extends SelectQuery
  {
    private User _observerUser;

    public ObserverFindDTOWithCourseCountByAvailableStatusQuery(User user)
    {
      _observerUser = user;
    }

    @Override
    protected void processRow(ResultSet rst) throws SQLException, PersistenceException
    {
      // Row status drives both the deleted and disabled flags; the column aliases must match those
      // selected in prepareStatement.
      Integer rowStatus = DbUtil.getInteger(rst, "u__row_status");
      boolean availability = DbUtil.getBoolean(rst, "u__available_ind");
      String systemRole = DbUtil.getString(rst, "u__system_role");
      ObserverDTO anObserverDTO = new ObserverDTO();
      anObserverDTO.setId(Id.generateId(User.DATA_TYPE, DbUtil.getLong(rst, "u__pk1")));
      anObserverDTO.setlastName(DbUtil.getString(rst, "u__lastname", ""));
      anObserverDTO.setFirstName(DbUtil.getString(rst, "u__firstname", ""));
      anObserverDTO.setTitle(DbUtil.getString(rst, "u__title", ""));
      anObserverDTO.setMiddleName(DbUtil.getString(rst, "u__middlename", ""));
      anObserverDTO.setOtherName(DbUtil.getString(rst, "u__othername", ""));
      anObserverDTO.setSuffix(DbUtil.getString(rst, "u__suffix", ""));
      anObserverDTO.setEmail(DbUtil.getString(rst, "u__email", ""));
      anObserverDTO.setUserName(DbUtil.getString(rst, "u__user_id"));
      anObserverDTO.setDeleted(ObserverManagerHelper.isDeleted(rowStatus));
      anObserverDTO.setAvailable(availability);
      anObserverDTO.setDisabled(ObserverManagerHelper.isDisabled(rowStatus));
      anObserverDTO.setObserver(ObserverManagerHelper.isObserver(systemRole));
      anObserverDTO.setObservee(ObserverManagerHelper.canBeObservee(systemRole));
      anObserverDTO.setLastLoginDate(DbUtil.getCalendar(rst, "u__last_login_date", null));
      // Defaults to 0 when the count function returns null.
      anObserverDTO.setNumberCourses(DbUtil.getInteger(rst, "u__count_courses", 0));

      addResult(anObserverDTO);
    }

    @Override
    protected Statement prepareStatement(Connection con) throws SQLException, PersistenceException
    {
      StringBuilder sql = new StringBuilder();
      sql.append("SELECT u.pk1 u__pk1, u.system_role u__system_role, u.row_status u__row_status, ");
      sql.append("u.user_id u__user_id, u.firstname u__firstname, u.lastname u__lastname, ");
      sql.append("u.middlename u__middlename, u.title u__title, u.othername u__othername, u.suffix u__suffix, ");
      sql.append("u.last_login_date u__last_login_date, u.email u__email, u.available_ind u__available_ind, ");

      SQLFunctionHelper functionHelper = new SQLFunctionHelper(getBbDatabase().getType());
      // The rendered database function call is followed directly by the alias, so it must end in a
      // form where "u__count_courses" reads as its column alias.
      sql.append(functionHelper.renderUser("count_course_enrollments", "u.pk1"));
      sql.append("u__count_courses");

      sql.append(" FROM ").append(UserDbMap.MAP.getTableName()).append(" u ");
      sql.append(" INNER JOIN ").append(ObserverAssociationDbMap.MAP.getTableName());
      // Only the observer direction is joined, so this lists the observees of the given user;
      // row_status=0 on both tables limits it to active users and links.
      sql.append(" obs_user ON (obs_user.users_pk1=u.pk1 AND obs_user.observer_pk1=? AND u.row_status=0 AND obs_user.row_status=0)");

      PreparedStatement stmt = con.prepareStatement(sql.toString());
      // Binds the single placeholder, observer_pk1.
      Bb5Util.setId(stmt, 1, _observerUser.getId());

      return stmt;
    }
  }

  /**
   * Disassociate an observee with all of its observers.
   *
   */
  public void dissociateObservee(User observee) throws PersistenceException
  {
    // note that we do not perform any security validation here.
    ObserverUserStrategyFactory.newDisassociateQuery().runQuery(null, observee);

    // The associations are removed before the registry entry, and a missing entry is not an error.
    try
    {
      UserRegistryEntryDbPersister.Default.getInstance().deleteByKeyAndUserId("current_observee", observee.getId(), true);
    }
    catch (KeyNotFoundException e)
    {
      // there is nothing to delete
    }
    catch (PersistenceException e)
    {
      LogServiceFactory.getInstance().logError(
          "An error occured while disassociating observee associations.", e);
      throw e;
    }
  }

  /**
   * Disassociate an observer with all of its observees.
   *
   */
  public void dissociateObserver(User observer)
  {
    // note that we do not perform any security validation here.
    ObserverUserStrategyFactory.newDisassociateQuery().runQuery(observer, null);

  }
}
