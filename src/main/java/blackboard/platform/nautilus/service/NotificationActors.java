package blackboard.platform.nautilus.service;

import blackboard.data.course.CourseMembership;
import blackboard.data.role.RoleUtil;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.platform.nautilus.internal.NotificationItemRecipient;
import blackboard.platform.nautilus.service.impl.NotificationItemRecipientDAO;
import blackboard.platform.security.Entitlement;
import blackboard.util.CollectionUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Wrapper class to handle the types of recipients of notification items and their initial status.
 *
 */
public final class NotificationActors
{
  /**
   * Static variable that defines the default initial status for notification items.
   */
  private final static NotificationItemRecipient.Status DEFAULT_INITIAL_STATUS = NotificationItemRecipient.Status.UNPROCESSED;

  /**
   * Each factory method fills only the fields it needs and leaves the rest null, so the has*
   * methods tell which kind of recipient this instance holds.
   */
  private Set<Id> _groups;
  private Set<Id> _users;
  private Set<Entitlement> _entitlements;
  private List<NotificationGroupUser> _groupUsers;
  private NotificationItemRecipient.Status _initialStatus;
  /**
   * Only createAnonymous sets this to true; an anonymous instance has no users, groups,
   * entitlements or group users.
   */
  private boolean _anonymous = false;

  private NotificationActors()
  {
    // this class is constructed via the static methods defined in this class.
  }

  /**
   * Creates a new instance of <code>NotificationActors</code> with the specified
   * set of course Ids.
   *
   * @param groups The set of course Ids
   * @return The created instance of <code>NotificationActors</code>
   */
  public static NotificationActors createGroups(final Set<Id> groups)
  {
    final NotificationActors recipient = new NotificationActors();
    // The caller's set is stored as given, so later changes to it by the caller show through
    // getGroups.
    recipient._groups = groups;
    return recipient;
  }

  /**
   * Creates a new instance of <code>NotificationActors</code> with the specified
   * course Id.
   *
   * @param groupId The course Id
   * @return The created instance of <code>NotificationActors</code>
   */
  public static NotificationActors createGroup(final Id groupId)
  {
    final NotificationActors recipient = new NotificationActors();
    final HashSet<Id> groupList = new HashSet<Id>();
    groupList.add(groupId);

    recipient._groups = groupList;
    return recipient;
  }

  /**
   * Gets the group ids of those that haven't taken an assessment yet for the given grade column id.
   *
   * @param gradeColumnId - Find group ids with no attempts submitted for the given event.
   * @return a NotificationActors, or null if no groups found
   */
  public static NotificationActors createGroupReceiversForResendingDueNotification(final Id gradeColumnId)
  {
    // Stays null when the lookup finds no groups, so callers must check for null before use.
    NotificationActors recipient = null;

    final List<Id> groupIds = new NotificationItemRecipientDAO().loadGroupIdsWithNoAttemptSubmittedForDueEvent(gradeColumnId);
    if(CollectionUtils.notEmpty(groupIds))
    {
      recipient = new NotificationActors();
      final Set<Id> groupSet = new HashSet<Id>();

      // The ids are copied into a set, so a group id returned more than once is kept only once.
      for(final Id groupId : groupIds)
      {
        groupSet.add(groupId);
      }
      recipient._groups = groupSet;
    }

    return recipient;
  }

  /**
   * Creates a new instance of <code>NotificationActors</code> with the specifed
   * set of user Ids.
   *
   * @param users The set of user Ids
   * @return The created instance of <code>NotificationActors</code>
   */
  public static NotificationActors createUsers(final Set<Id> users)
  {
    final NotificationActors recipient = new NotificationActors();
    // The caller's set is stored as given, not copied.
    recipient._users = users;
    return recipient;
  }

  /**
   * Creates a new instance of <code>NotificationActors</code> with the specified
   * set of users
   *
   * @param users The set of users
   * @return The created instance of <code>NotificationActors</code>
   */
  public static NotificationActors createUserSet(Set<User> users)
  {
    final NotificationActors recipient = new NotificationActors();
    final Set<Id> userSet = new HashSet<Id>();

    // Users with the same id collapse into one entry; a null set or null user throws
    // NullPointerException.
    for(final User user : users)
    {
      userSet.add(user.getId());
    }

    recipient._users = userSet;
    return recipient;
  }

  /**
   * Gets the user ids of those that haven't taken an assessment yet for the given grade column id.
   *
   * @param courseId - The course id
   * @param gradeColumnId - The grade column id
   * @return a NotificationActors, or null if no notification recipients
   */
  public static NotificationActors createReceiversForResendingDueNotification(final Id courseId, final Id gradeColumnId)
  {
    // Stays null when no user is missing an attempt, so callers must check for null before use.
    NotificationActors recipient = null;

    final List<Id> userIds = new NotificationItemRecipientDAO().loadUserIdsWithNoAttemptSubmittedForDueEvent(courseId, gradeColumnId);
    if(CollectionUtils.notEmpty(userIds))
    {
      recipient = new NotificationActors();
      final Set<Id> userIdSet = new HashSet<Id>();
      // A user id returned more than once is kept only once.
      for(final Id userId : userIds)
      {
        userIdSet.add(userId);
      }
      recipient._users = userIdSet;
    }

    return recipient;
  }

  /**
   * Creates a new instance of <code>NotificationActors</code> with the specified
   * user Id and course Id, and initial status.
   *
   * @param userId The User Id
   * @param groupId The course Id
   */
  public static NotificationActors createGroupUser(final Id userId,
                                                   final Id groupId,
                                                   final NotificationItemRecipient.Status initialStatus)
  {
    // The initial status is stored as given; a null value falls back to UNPROCESSED in
    // getInitialStatus.
    NotificationGroupUser groupUser = new NotificationGroupUser(userId, groupId);
    List<NotificationGroupUser> groupUsers = new ArrayList<NotificationGroupUser>();
    groupUsers.add(groupUser);

    final NotificationActors recipient = new NotificationActors();
    recipient._groupUsers = groupUsers;
    recipient._initialStatus = initialStatus;
    return recipient;
  }

  /**
   * Creates a new instance of <code>NotificationActors</code> with the specified
   * user Id list, course Id, and initial status.
   *
   * @param userIds The list of User Id
   * @param groupId The course Id
   */
  public static NotificationActors createGroupUsers(final List<Id> userIds,
                                                    final Id groupId,
                                                    final NotificationItemRecipient.Status initialStatus)
  {
    List<NotificationGroupUser> groupUsers = new ArrayList<NotificationGroupUser>();
    // A list is used, so a duplicate user id gives two group users for the same course.
    for (Id userId : userIds)
    {
      NotificationGroupUser groupUser = new NotificationGroupUser(userId, groupId);
      groupUsers.add(groupUser);
    }

    final NotificationActors recipient = new NotificationActors();
    recipient._groupUsers = groupUsers;
    recipient._initialStatus = initialStatus;
    return recipient;
  }

  /**
   * Creates a new instance of <code>NotificationActors</code> with the specified
   * user Id.
   *
   * @param userId The user Id
   * @param initialStatus The initial status of the notification
   * @return The created instance of <code>NotificationActors</code>
   */
  public static NotificationActors createUser(final Id userId, NotificationItemRecipient.Status initialStatus)
  {
    // Rejects a null id and an id that is not set, so the user set always holds a real id.
    if (userId == null || !userId.getIsSet())
      throw new IllegalArgumentException("Invalid user id passed in to createUser in NotificationActor");

    final NotificationActors recipient = new NotificationActors();
    final HashSet<Id> userList = new HashSet<Id>();
    userList.add(userId);
    recipient._users = userList;
    recipient._initialStatus = initialStatus;

    return recipient;
  }

  /**
   * Creates a new instance of <code>NotificationActors</code> that is anonymous.
   *
   * @return The created instance of <code>NotificationActors</code>
   */
  public static NotificationActors createAnonymous()
  {
    final NotificationActors recipient = new NotificationActors();
    // NEUTER replaces the UNPROCESSED default for anonymous recipients.
    recipient._initialStatus = NotificationItemRecipient.Status.NEUTER;
    recipient._anonymous = true;

    return recipient;
  }

  /**
   * Creates an instance of <code>NotificationActors</code> that contains a single entitlement
   * for which users will be searched.
   *
   * @param entitlement The entitlement attribute
   * @param initialStatus Initial notification status
   * @return The created instance of <code>NotificationActors</code>
   */
  public static NotificationActors createEntitlement(final Entitlement entitlement, final NotificationItemRecipient.Status initialStatus)
  {
    // A null entitlement would make getEntitlementUids throw, so it is rejected here.
    if (entitlement == null)
      throw new IllegalArgumentException("Invalid entitlement passed in to createEntitlement in NotificationActor");

    final NotificationActors actors = new NotificationActors();
    final Set<Entitlement> entitlements= new HashSet<Entitlement>();
    entitlements.add(entitlement);

    actors._entitlements = entitlements;
    actors._initialStatus = initialStatus;

    return actors;
  }

  /**
   * Creates an instance of <code>NotificationActors</code> that defines set of entitlements and
   * initial notification status.
   *
   * @param entitlements entitlements attributes
   * @param initialStatus Initial notification status
   * @return The created instance of <code>NotificationActors</code>
   */
  public static NotificationActors createEntitlements(final Set<Entitlement> entitlements, final NotificationItemRecipient.Status initialStatus)
  {
    // An empty set is rejected too, because hasEntitlements would report false for it.
    if (entitlements == null || entitlements.size() <= 0)
      throw new IllegalArgumentException("Invalid entitlements passed in to createEntitlement in NotificationActor");

    final NotificationActors actors = new NotificationActors();

    // The caller's set is stored as given, so emptying it later makes hasEntitlements false.
    actors._entitlements = entitlements;
    actors._initialStatus = initialStatus;

    return actors;
  }


  /**
   * Creates an instance of <code>NotificationActors</code> that contains a
   * specifed set of users, courses and entitlements.
   *
   * @param users A set of Id of users
   * @param groups A set of Id of courses
   * @param entitlement The entitlement attribute
   * @return The created instance of <code>NotificationActors</code>
   */
  public static NotificationActors createAll(final Set<Id> users, final Set<Id> groups, final Entitlement entitlement)
  {
    final NotificationActors recipient = new NotificationActors();
    final Set<Entitlement> entitlements= new HashSet<Entitlement>();
    // Unlike createEntitlement, a null entitlement is not checked here and is added to the set.
    entitlements.add(entitlement);

    recipient._entitlements = entitlements;
    recipient._users = users;
    recipient._groups = groups;

    return recipient;
  }

  /**
   * @return the set of Ids of courses
   */
  public Set<Id> getGroups()
  {
    return _groups;
  }

  /**
   * @return the set of Ids of users
   */
  public Set<Id> getUsers()
  {
    return _users;
  }

  /**
   * @return the list of course role which has entitlements defined by <code>getEntitlementUids</code>
   */
  public List<CourseMembership.Role> getCourseRoles()
  {
    // Returns null, not an empty list, when there are no entitlements.
    if (hasEntitlements())
      return new ArrayList<CourseMembership.Role>(RoleUtil.getAllCourseRolesWithEntitlements(getEntitlementUids()));
    else
      return null;
  }

  /**
   * Creates an instance of <code>NotificationActors</code> that contains a
   * specifed set of users, courses and entitlements.
   *
   * @param users A set of Id of users
   * @param groups A set of Id of courses
   * @param entitlements A set of entitlements attributes
   * @return The created instance of <code>NotificationActors</code>
   */
  public static NotificationActors createAll(final Set<Id> users, final Set<Id> groups, final Set<Entitlement> entitlements)
  {
    final NotificationActors recipient = new NotificationActors();

    recipient._entitlements = entitlements;
    recipient._users = users;
    recipient._groups = groups;

    return recipient;
  }

  /**
   * Setting null restores the UNPROCESSED default reported by getInitialStatus.
   */
  public void setInitialStatus(NotificationItemRecipient.Status status)
  {
    _initialStatus = status;
  }

  /**
   * @return initial notification item status
   */
  public NotificationItemRecipient.Status getInitialStatus()
  {
    // A null status means it was never set, so the default applies.
    return _initialStatus == null ? DEFAULT_INITIAL_STATUS : _initialStatus;
  }

  /**
   * @return list of NotificationGroupUser instances.
   */
  public List<NotificationGroupUser> getGroupUsers()
  {
    return _groupUsers;
  }

  /**
   * Tells if this instance of <code>NotificationActors</code> was created
   * with a set of course Ids against it.
   *
   * @return True if this instance of <code>NotificationActors</code> was created
   * with a set of course Ids against it
   */
  public boolean hasGroups()
  {
    // True even for an empty set; only the null check decides.
    return _groups != null;
  }

  /**
   * Tells if this instance of <code>NotificationActors</code> was created
   * with a set of user Ids against it.
   *
   * @return True if this instance of <code>NotificationActors</code> was created
   * with a set of user Ids against it
   */
  public boolean hasUsers()
  {
    // True even for an empty set; only the null check decides.
    return _users != null;
  }

  public boolean isAnonymous()
  {
    return _anonymous;
  }

  /**
   * @return true if this instance of <code>NotificationActors</code> was created
   * with a set of entitlements attributes against it
   */
  public boolean hasEntitlements()
  {
    // Unlike hasGroups and hasUsers, an empty set counts as having none.
    return _entitlements != null && _entitlements.size() > 0;
  }

  /**
   * @return true if this instance of <code>NotificationActors</code> was created
   * with a list of groupUsers.
   */
  public boolean hasGroupUsers()
  {
    return _groupUsers != null;
  }

  /**
   * @return true if this instance of <code>NotificationActors</code> was created
   * with only one entitlement attribute
   */
  public boolean hasSingleEntitlement()
  {
    return _entitlements != null && _entitlements.size() == 1;
  }

  /**
   * @return the list of entitlements attributes
   */
  public Set<Entitlement> getEntitlements()
  {
    return _entitlements;
  }

  /**
   * @return the set of entitlement uids, empty if there are no entitlements
   */
  public Set<String> getEntitlementUids()
  {
    // A fresh set is built on every call, so callers may change it freely.
    Set<String> entitlements = new HashSet<String>();

    if (hasEntitlements())
    {
      for (final Entitlement entitlement : _entitlements)
      {
        entitlements.add(entitlement.getEntitlementUid());
      }
    }

    return entitlements;
  }
}
