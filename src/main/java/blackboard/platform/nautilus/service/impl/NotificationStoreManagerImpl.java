/*
 * Stores notification items and their receiver and sender recipients, role targets and group
 * targets, and hands all SQL to four DAO fields. Creation takes two steps: addNotification
 * persists the item and its role and group targets with the data-pending flag set, and
 * addPendingData later expands the actors into recipient rows in add-new, append or replace mode.
 * Reads go through loadUserNotifications, which can swap an observer for the observee and serve
 * from NautilusCache. On a cache miss it loads from the item DAO, filters through
 * prepareNotificationParcel and may queue a seen-status update. Enrollment hooks rebuild
 * recipients from the stored role and group targets, and removal marks rows DELETED for important
 * items and hard-deletes the rest; the settings methods pass through to
 * NotificationSettingsHelper.
 */
package blackboard.platform.nautilus.service.impl;

import blackboard.base.NestedRuntimeException;
import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.course.CourseManagerFactory;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.db.BbDatabase;
import blackboard.db.DbTypeDML;
import blackboard.db.Transaction;
import blackboard.ls.ews.EwsRuleDisplay;
import blackboard.ls.ews.service.EwsServiceFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistUtil;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.PkId;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.course.impl.CourseMembershipDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.user.UserDbLoader;
import blackboard.persist.user.impl.ObserverUtil;
import blackboard.persist.user.observer.ObserverManagerFactory;
import blackboard.platform.module.ModuleUtil;
import blackboard.platform.nautilus.DiscoverableItem.RecipientDeletionPolicy;
import blackboard.platform.nautilus.DiscoverableItem.RoleModifyPolicy;
import blackboard.platform.nautilus.DiscoveryException;
import blackboard.platform.nautilus.Distributor;
import blackboard.platform.nautilus.NotificationException;
import blackboard.platform.nautilus.SourceId;
import blackboard.platform.nautilus.internal.ExtendedNotificationItem;
import blackboard.platform.nautilus.internal.NautilusEventType;
import blackboard.platform.nautilus.internal.NautilusMethodSettingComposite;
import blackboard.platform.nautilus.internal.NotificationBatch;
import blackboard.platform.nautilus.internal.NotificationDigestBatch;
import blackboard.platform.nautilus.internal.NotificationGeneralSetting;
import blackboard.platform.nautilus.internal.NotificationGeneralSetting.AdminAttribute;
import blackboard.platform.nautilus.internal.NotificationGeneralSetting.GeneralSettingLevel;
import blackboard.platform.nautilus.internal.NotificationItem;
import blackboard.platform.nautilus.internal.NotificationItemComposite;
import blackboard.platform.nautilus.internal.NotificationItemGroup;
import blackboard.platform.nautilus.internal.NotificationItemRecipient;
import blackboard.platform.nautilus.internal.NotificationItemRecipient.Status;
import blackboard.platform.nautilus.internal.NotificationItemRecipient.Type;
import blackboard.platform.nautilus.internal.NotificationItemRole;
import blackboard.platform.nautilus.internal.NotificationMethodSetting;
import blackboard.platform.nautilus.internal.NotificationMethodSetting.ContextType;
import blackboard.platform.nautilus.internal.NotificationMethodSetting.SettingLevel;
import blackboard.platform.nautilus.service.DiscoveryManagerFactory;
import blackboard.platform.nautilus.service.NotificationActors;
import blackboard.platform.nautilus.service.NotificationGroupUser;
import blackboard.platform.nautilus.service.UserNotificationsParcel;
import blackboard.platform.nautilus.service.internal.InternalNotificationStoreManager;
import blackboard.platform.nautilus.service.internal.NautilusCache;
import blackboard.platform.security.Entitlement;
import blackboard.platform.security.RoleEntitlement;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.security.persist.CourseRoleEntitlementDbLoader;
import blackboard.util.StringUtil;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;

/**
 * Implements InternalNotificationStoreManager on top of BaseManager. Every field is static or
 * final and set at construction, so methods share only the DAO instances and constants, not any
 * per-call state.
 */
public class NotificationStoreManagerImpl extends BaseManager implements InternalNotificationStoreManager
{
  /**
   * Fallback cap on ready recipients per distribution run in getNotificationBatch, used when the
   * nautilus.distribution.notificationsPerDistribution property is missing or not an integer.
   */
  private static final int DEFAULT_NOTIFICATIONS_PER_DISTRIBUTION = 10000;

  /**
   * One shared parcel returned when notifications are disabled or when an observer asks without a
   * valid course, so each of those calls hands back the same object.
   */
  private static final UserNotificationsParcel EMPTY_PARCEL = new UserNotificationsParcel();

  // The DAOs we work with
  private final NotificationItemDAO _itemDAO = new NotificationItemDAO();
  /**
   * Reads and writes recipient rows: statuses, ready batches for distribution and digests, uuid
   * tags and the various hard deletes.
   */
  private final NotificationItemRecipientDAO _recipientDAO = new NotificationItemRecipientDAO();
  /**
   * Holds the role targets, meaning entitlement uids per item and recipient type;
   * getNotificationRoles reads them back when a user enrolls later.
   */
  private final NotificationItemRoleDAO _roleDAO = new NotificationItemRoleDAO();
  /**
   * Holds group targets that link a group to an item; read when users join groups so they can
   * become receivers.
   */
  private final NotificationItemGroupDAO _groupDAO = new NotificationItemGroupDAO();
  
  /**
   * These three keys, with the code and reason below, make up each failure map that
   * removeRecipientsReturnFailures returns for an id it could not resolve.
   */
  private static final String FIELD_FAILURE_CODE = "failureCode";
  private static final String FIELD_ID_NOTIF = "idOfNotification";
  private static final String FIELD_REASON = "reason";
  private static final String ERROR_UNKNOWN_NOTIF_ID = "The notification ID is not valid";
  /**
   * Failure code string placed under FIELD_FAILURE_CODE in every failure entry.
   */
  private static final String ERROR_BAD_REQUEST_CODE = "404";
  /**
   * Rows queued before persistRecipients flushes the JDBC batch; for 650 recipients the loop
   * flushes at 300 and 600 and the last 50 run after the loop.
   */
  private static final int BATCH_SIZE = 300;
  
  /**
   * Persists the item first so it has an id, then stores its role and group targets under that id;
   * no recipient rows are written here, that is left to addPendingData. Both checked and unchecked
   * persistence failures become a DiscoveryException with a localized message.
   */
  @Override
  public void addNotification(NotificationItemComposite composite)
  {
    NautilusToolbox.logInfo("Class: NotificationStoreManagerImpl, Method: addNotification. Adding notification " + composite);
    NotificationItem notification = composite.getNotificationItem();

    try
    {
      // Prep the notification data for persistence
      checkForDates(notification);

      // If we are set to add pending data
      // mark the data as pending
      notification.setDataPending(composite.getAddActors());

      // If we are an assigned item, set our parent content ID
      Id courseContentId = notification.getCourseContentId();
      // Only items tied to course content get a parent; an invalid or null content id leaves the
      // parent unset.
      if(Id.isValid(courseContentId)) {
        List<Content> contentPath = ContentDbLoader.Default.getInstance().loadContentPath(courseContentId);
        // With a three-entry path the parent is taken from index 1; a one-entry path leaves the
        // parent unset.
        if(contentPath.size() > 1) {
          // The parent is the second to last content in the path
          notification.setParentContentId(contentPath.get(contentPath.size() - 2).getId());
        }
      }

      // Set the default receiver & sender statuses
      notification.setDefaultReceiverStatus(composite.getReceivers().getInitialStatus());
      // Receivers are read without a null check above, so they are required, while senders are
      // optional and their default status is only set when given.
      if(composite.getSenders() != null)
      {
        notification.setDefaultSenderStatus(composite.getSenders().getInitialStatus());
      }

      // Persist the notification item
      _itemDAO.persist(notification);

      // Insert the notification targets
      addNotificationTargets(composite, notification.getId());
    }
    catch(PersistenceException | PersistenceRuntimeException pe)
    {
      String message = getLocalizedString("nautilus.add.notification.database.error");
      throw new DiscoveryException(message, pe);
    }
  }

  /**
   * Prunes recipients of one item according to the deletion policy; processNewRecipients and the
   * replace branch of addPendingData call the same DAO method after adding rows.
   */
  @Override
  public void deleteOverridenRecipients(Id notificationId, RecipientDeletionPolicy deletionPolicy) throws PersistenceRuntimeException, PersistenceException
  {
    _recipientDAO.deleteOverridenRecipients(notificationId, deletionPolicy); 
  }

  /**
   * Inserts one recipient per user with no group, one persist call each, rather than the
   * persistUnlessExtant call that addActors uses.
   */
  @Override
  @Deprecated
  public void addNotificationRecipients(Id notificationId, Set<Id> userIds, Status status, Type type) 
  {
    NautilusToolbox.logInfo("Class: NotificationStoreManagerImpl, Method: addNotificationRecipients.  Adding notification recipients for notification: " +
        PersistUtil.getSafeIdString(notificationId) + " for users " + userIds + " with status " + status + " and type " + type);  
    for (Id userId : userIds)
    {
      NotificationItemRecipient recipient = new NotificationItemRecipient(notificationId, userId, status, type, null);
      _recipientDAO.persist(recipient);
    }
  }

  /**
   * Changes the status of the one recipient row for this item and user;
   * removeRecipientsBySourceIdAndUserId uses the same DAO call to mark rows DELETED.
   */
  @Override
  public void changeNotificationStatus(Id notificationId, Id forUser, Status status)
  {
    NautilusToolbox.logInfo("Class: NotificationStoreManagerImpl, Method: changeNotificationStatus.  Changing notification status for notification: " +
        PersistUtil.getSafeIdString(notificationId) + " for user " + PersistUtil.getSafeIdString(forUser) + " to status " + status);
    _recipientDAO.updateStatusByNotificationIdAndUserId(notificationId, forUser, status);
  }

  /**
   * A null id fails the assertion, while an id with no row returns null instead of throwing.
   */
  @Override
  public NotificationItem getNotification(Id notificationId)
  {
    NautilusToolbox.assertNotNull(notificationId, "notificationId");
    NotificationItem rv = null;

    try
    {
      rv = _itemDAO.loadById(notificationId);
    }

    catch(KeyNotFoundException e)
    {
      // Not found - return null
    }

    return(rv);
  }
  
  /**
   * Same null-when-missing contract as getNotification, applied to a single recipient row.
   */
  @Override
  public NotificationItemRecipient getNotificationRecipient(Id recipientId)
  {
    try {
      return _recipientDAO.loadById(recipientId);
    } catch(KeyNotFoundException knfe) {
      return null;
    }
  }
  
  
  @Override
  public List<NotificationItemRecipient> getNotificationRecipients(Id notificationId) 
  {
    return _recipientDAO.loadByNotificationItem(notificationId, null);
  }

  @Override
  public List<NotificationItemRecipient> getNotificationRecipients(Id notificationId, Type recipientType) 
  {
    return _recipientDAO.loadByNotificationItem(notificationId, recipientType);
  }
  
  /**
   * Batch form that loads recipients of the given type for many items in one DAO call.
   */
  @Override
  public List<NotificationItemRecipient> getNotificationRecipients(Id[] notificationIds, Type recipientType)
  {
    return _recipientDAO.loadByNotificationItems(notificationIds, recipientType);
  }
  
  @Override
  public void removeStaleNotificationRecipients()
  {
    NautilusToolbox.logInfo("Class: NotificationStoreManagerImpl, Method: removeStaleNotificationRecipients. Removing expired notification recipients");
    _itemDAO.deleteStaleNotificationRecipients();
  }

  @Override
  public void performDueNotificationHousekeeping()
  {
    NautilusToolbox.logInfo("Class: NotificationStoreManagerImpl, Method: performDueNotificationHousekeeping.");
    _itemDAO.performDueNotificationHousekeeping();
  }

  /**
   * Removes one item by primary key; removeNotification(SourceId, boolean) instead matches items
   * by source.
   */
  @Override
  public void removeNotification(Id notificationId)
  {
    NautilusToolbox.logInfo("Class: NotificationStoreManagerImpl, Method: removeNotification.  Removing notification " +
        PersistUtil.getSafeIdString(notificationId));
    _itemDAO.deleteById(notificationId);
  }
  
  @Override
  public List<NotificationItem> getAllNotifications() 
  {
    return _itemDAO.loadAll();
  }

  /**
   * Two modes: given an item, every recipient of that item is returned with no cap; given null,
   * the DAO returns ready recipients up to the configured cap.
   */
  @Override
  public NotificationBatch getNotificationBatch(NotificationItem item)
  {
    // If the notification is passed, we are going to send all recipients
    if(item != null) {
      return _recipientDAO.loadNotificationsByNotificationItemId(item.getId());
    }

    // How many should we return
    int notificationsPerDistribution = DEFAULT_NOTIFICATIONS_PER_DISTRIBUTION;
    try
    {
      String notificationsPerDistributionStr = (String)NautilusToolbox.getNautilusProperties().get("nautilus.distribution.notificationsPerDistribution");
      notificationsPerDistribution = Integer.parseInt(notificationsPerDistributionStr);
    }

    catch(Exception e)
    {
      String msg = "Could not get value for nautilus.distribution.notificationsPerDistribution property";
      NautilusToolbox.logWarning(msg, e);
    }

    return(_recipientDAO.loadReadyNotifications(notificationsPerDistribution));
  }
  
  @Override
  public NotificationDigestBatch getNotificationDigestBatch() 
  {
    return(_recipientDAO.loadReadyNotificationsForDigestEmail());
  }
  
  /**
   * Loads the recipients tagged with this uuid, the tag written by addActors and
   * persistRecipients; clearUUID later sets that tag back to null.
   */
  @Override
  public NotificationDigestBatch getNotificationDigestBatchForBlitz(String uuid) 
  {
    return(_recipientDAO.loadBlitzNotifications(uuid));
  }
  
  /**
   * One of three updateStatus overloads: one item for many users, many items for one user, and one
   * item for all its recipients; exemptNeuters is passed to the DAO unchanged in each.
   */
  @Override
  public void updateStatus(Id notificationId, Set<Id> userIdsSet, Status status, boolean exemptNeuters)
      throws PersistenceRuntimeException, PersistenceException
  {
    NautilusToolbox.logInfo("Class: NotificationStoreManagerImpl, Method: updateStatus.  Updating status for notifications: " +
        PersistUtil.getSafeIdString(notificationId) + " to status " + status);
    _recipientDAO.updateStatusByNotificationIdAndUserIds(notificationId, userIdsSet, status, exemptNeuters);
  }

  @Override
  public void updateStatus(Set<Id> notificationIds, Id userId, Status status, boolean exemptNeuters)
      throws PersistenceRuntimeException, PersistenceException
  {
    NautilusToolbox.logInfo("Class: NotificationStoreManagerImpl, Method: updateStatus.  Updating status for user: " +
        PersistUtil.getSafeIdString(userId) + " to status " + status);

    _recipientDAO.updateStatusByNotificationIdsAndUserId(notificationIds, userId, status, exemptNeuters);
  }
  
  @Override
  public void updateStatus(Id notificationId, Status status, boolean exemptNeuters)
      throws PersistenceRuntimeException
  {
    NautilusToolbox.logInfo("Class: NotificationStoreManagerImpl, Method: updateStatus.  Updating status for notifications: " +
        PersistUtil.getSafeIdString(notificationId) + " to status " + status);
    _recipientDAO.updateStatusByNotificationId(notificationId, status, exemptNeuters);
  }
  
  @Override
  public void resetRecipientStatuses(Id notificationId, Status status, boolean seenStatus, boolean exemptNeuters)
      throws PersistenceRuntimeException
  {
    NautilusToolbox.logInfo("Class: NotificationStoreManagerImpl, Method: updateStatusReminded.  Updating status for notifications: " +
        PersistUtil.getSafeIdString(notificationId) + " to status " + status);
    _recipientDAO.resetNonNeuterRecipients(notificationId, status, exemptNeuters);
  }
  
  @Override
  public void removeNotification(SourceId source, boolean allEventTypes) 
  {
    NautilusToolbox.logInfo("Class: NotificationStoreManagerImpl, Method: removeNotification.  Removing notification: " + source);
    _itemDAO.removeBySource(source, allEventTypes);
  }
  
  /**
   * Clears the uuid tag on every row carrying it, so those rows no longer match
   * getNotificationDigestBatchForBlitz for this uuid.
   */
  @Override
  public void clearUUID(String uuid) throws PersistenceException {
    NautilusToolbox.logInfo("Class: NotificationStoreManagerImpl, Method: clearUUID.  Updating uuid to null for uuid: " + uuid);
    _recipientDAO.updateRecipientUUIDAsNull(uuid);
  }
  
  /**
   * Returns false as soon as any enabled distributor has an admin setting for this source and
   * event that is either on or changeable by users; with two enabled distributors where only the
   * second is changeable, the loop returns false on the second. True means no method would be
   * shown.
   */
  @Override
  public boolean isAdminMethodDisabled(SourceId sourceId, Id courseId)
  {
    try
    {
      // Get the course and determine the correct context type
      Course course = CourseManagerFactory.getInstance().getCourse(courseId);
      // Community courses map to ORG settings and all others to COURSE; prepareNotificationParcel
      // and getMethodSettingCompositeForEnrolledCourses use the same mapping.
      ContextType context = ((course.getServiceLevelType() == Course.ServiceLevel.COMMUNITY) ?
          ContextType.ORG : ContextType.COURSE);

      // Iterate over all registered distributors
      for(Distributor distr : DistributorFactory.getRegisteredAndInternalDistributors())
      {
        // Ignore disabled distributors
        if(!distr.isEnabled())
        {
          continue;
        }

        NotificationMethodSetting setting = 
            NotificationSettingsHelper.getAdminMethodSetting(sourceId.getSourceType(), sourceId.getEventType(), context, distr.getDistributorCharacteristics().getKey());

        /*
         * If the setting is enabled OR the user may change the setting,
         * the method should be displayed
         */
        if(setting.getIsEnabled() || setting.getCanUserChange())
        {
          return(false);
        }
      }
    }

    catch(PersistenceException e)
    {
      // A failed course load is logged and rethrown as an unchecked NotificationException, so
      // callers never get a default answer on error.
      String msg = "Error getting course [" + PersistUtil.getSafeIdString(courseId) + "] in determining method setting status";
      NautilusToolbox.logError(msg, e);
      throw new NotificationException(msg, e);
    }

    /*
     * Default return value indicates that none of them
     * are being displayed and the method can be disabled
     */
    return(true);
  }
  
  /**
   * Makes the same DAO call as removeByParentAndSourceType(String, String); only the log text
   * differs.
   */
  @Override
  public void removeAllNotifications(String forParentId, String sourceType)
  {
    NautilusToolbox.logInfo("Class: NotificationStoreManagerImpl, Method: removeAllNotifications.  Removing all notifications with parent id: " + forParentId);
    _itemDAO.removeByParentAndSourceType(forParentId, sourceType);
  }
  
  /**
   * Looks the item up once by inexact source match; if none exists nothing is deleted, otherwise
   * each user's row is hard-deleted with one DAO call per user.
   */
  @Override
  public void hardDeleteRecipients(SourceId sourceId, Set<Id> userIds)
  {
    NautilusToolbox.logInfo("Class: NotificationStoreManagerImpl, Method: removeRecipients.  Removing recipients: " + userIds + " from notification: " + sourceId);
    NotificationItem item = getNotification(sourceId, false);
    
    for(Id userId : userIds)
    {
      if(item != null)
      {
        _recipientDAO.hardDeleteRecipient(item.getId(), userId);        
      }
    }

  }

  /**
   * Both arguments are checked before the delete, so a null group or an empty membership list
   * fails without touching the database.
   */
  @Override
  @Transaction
  public void hardDeleteRecipientsByGroupAndMembership(Id groupId, Collection<Id> membershipIds)
  {
    NautilusToolbox.logInfo("Class: NotificationStoreManagerImpl, Method: hardDeleteRecipientsByGroupAndMembership. Params: groupId: " + PersistUtil.getSafeIdString(groupId));
    NautilusToolbox.assertNotNull(groupId, "groupId");
    NautilusToolbox.assertNotEmpty(membershipIds, "membershipIds");

    _recipientDAO.hardDeleteByGroupAndMembership(groupId, membershipIds);
  }
  
  /**
   * Removes this user's recipient rows within the course; updateRecipientsForModifiedEnrollment
   * runs it before rebuilding them.
   */
  @Override
  public void hardDeleteCourseRecipient(Id courseId, Id userId)
  {
    NautilusToolbox.logInfo("Class: NotificationStoreManagerImpl, Method: removeCourseRecipient.  Removing recipients: " +
        PersistUtil.getSafeIdString(userId) + " from course: " + PersistUtil.getSafeIdString(courseId));
    
    _recipientDAO.hardDeleteByCourseAndUser(courseId, userId);
  }


  /**
   * exact is passed to the DAO's source match; a missing item gives null rather than an exception.
   */
  @Override
  public NotificationItem getNotification(SourceId source, boolean exact)
  {
    try
    {
      return(_itemDAO.loadBySourceId(source, exact));
    }

    catch(KeyNotFoundException knfe)
    {
      return(null);
    }
  }

  /**
   * Fills a missing start date with the current time before saving, as addNotification does, so
   * items saved through this class carry a start date that addRecipientsAndSenders can compare.
   */
  @Override
  public void updateNotification(NotificationItem item)
  {
    NautilusToolbox.logInfo("Class: NotificationStoreManagerImpl, Method: updateNotification.  Updating notification: " + item);
    checkForDates(item);
    _itemDAO.persist(item);
  }

  /**
   * Copies the parcel's notifications into a new list; this form skips the cache and does not cap
   * the load.
   */
  @Override
  public List<ExtendedNotificationItem> getNotificationsForUser(Id userId, Id courseId, Id groupId, 
      boolean markNotificationsSeen)
  {
    return(new ArrayList<ExtendedNotificationItem>(
        getUserNotifications(userId, courseId, groupId, null, markNotificationsSeen, false).getAvailableNotifications()));
  }

  @Override
  public List<ExtendedNotificationItem> getNotificationsForUserAndEvents(Id userId, Id courseId, Id groupId, List<NautilusEventType> sourceEvents,
      boolean markNotificationsSeen)
  {
    return(new ArrayList<ExtendedNotificationItem>(
        getUserNotifications(userId, courseId, groupId, sourceEvents, markNotificationsSeen, false).getAvailableNotifications()));
  }

  /**
   * Uncapped form; the overload below adds limitLoad, and both share loadUserNotifications.
   */
  @Override
  public UserNotificationsParcel getUserNotifications(Id userId, Id courseId, Id groupId,
      List<NautilusEventType> sourceEvents, boolean markNotificationsSeen, boolean useCache)
  {
    return(loadUserNotifications(userId, courseId, groupId, sourceEvents, markNotificationsSeen, useCache, false));
  }
  
  @Override
  public UserNotificationsParcel getUserNotifications(Id userId, Id courseId, Id groupId,
      List<NautilusEventType> sourceEvents, boolean markNotificationsSeen, boolean useCache, boolean limitLoad)
  {
    return(loadUserNotifications(userId, courseId, groupId, sourceEvents, markNotificationsSeen, useCache, limitLoad));
  }


  /**
   * Resolves observers, reads from the cache or the database, filters, and optionally queues a
   * seen-status update. Any exception, including those raised inside the filters or the first
   * cache write, is rethrown as NestedRuntimeException carrying the user id.
   */
  private UserNotificationsParcel loadUserNotifications(Id userId, Id courseId, Id groupId,
      List<NautilusEventType> sourceEvents,
      boolean markNotificationsSeen, boolean useCache, boolean limitLoad)
  {

    NautilusToolbox.assertNotNull(userId, "userId");

    try
    {
      // With notifications turned off, the shared empty parcel comes back without loading the
      // user.
      if(isNotificationsEnabled())
      {
        // Get our user object
        User user = UserDbLoader.Default.getInstance().loadById(userId);

        // Any observers?
        boolean isObserver = false;
        // An observer sees the observee's notifications: userId is replaced here, so every later
        // load, cache key and permission check uses the observee.
        if(ObserverUtil.isObserver(user))
        {
          User observee = ObserverManagerFactory.getInstance().getCurrentObservee(user);

          if(observee != null)
          {
            userId = observee.getId();
          }

          // NOTE that we do this regardless of whether a valid observee was specified up
          // front.
          isObserver = true;
        }

        NautilusCache.NotificationBolus bolus = null;
        UserNotificationsParcel parcel = null;
        NautilusCache nautilusCache = NautilusCache.getInstance();
        
        // Observers only get course-scoped results; without a valid course they get the empty
        // parcel even when an observee was found.
        if(isObserver && !Id.isValid(courseId))
        {
        	return(EMPTY_PARCEL);
        }

        // As applicable, get cached notifications
        if(useCache)
        {
          // A failed cache read is logged and treated as a miss, so the load falls through to the
          // database.
          try
          {
            bolus = nautilusCache.getNotifications(userId, courseId, sourceEvents);
          }
          catch(Exception e)
          {
            NautilusToolbox.logError("Error getting cached notifications for user: " +
                PersistUtil.getSafeIdString(userId), e);
          }
        }

        // No cache? Generate a new parcel
        if(bolus == null)
        {
          List<ExtendedNotificationItem> notifications = null;
          // The empty list is filtered to an empty parcel and cached before the database load; if
          // the load throws, the second cache call is never reached.
          List<ExtendedNotificationItem> emptyNotificationList = Lists.<ExtendedNotificationItem>newArrayList();
          parcel = prepareNotificationParcel(userId, emptyNotificationList);

          // Cache an empty parcel now
          if(useCache)
          {
            nautilusCache.cacheExtendedNotifications(parcel, courseId, sourceEvents);
          }

          // A group id takes precedence; otherwise a null or unset course means a paged load
          // across courses, and a set course means a load limited to that course.
          if(groupId == null)
          {
          	if(courseId == null || courseId.equals(Id.UNSET_ID))
            {
          		// Stays 0 unless limitLoad is set, in which case it takes the module's display
          		// maximum; the paged DAO query decides what 0 means.
          		int maxNotifications = 0;
          		if(limitLoad)
          		{
          			maxNotifications = ModuleUtil.getMaxNumberOfNotificationsToDisplay();
          		}
          		notifications = _itemDAO.loadPagedAvailableNotifications(userId, sourceEvents, maxNotifications);
            }
          	else
          	{
          		notifications = _itemDAO.loadAvailableNotifications(userId, courseId, sourceEvents);
          	}
          }
          else
          {
        	  notifications = _itemDAO.loadAvailableNotificationsForGroup(userId, courseId, groupId, sourceEvents);
          }                                                        
          // Rebuild an populated notification parcel
          parcel = prepareNotificationParcel(userId, notifications);

          // If we are using the cache, store the new value
          // in the cache so we don't have to do this again for a while
          try
          {
        	  // A failure while caching is only logged; the parcel built here is still returned.
        	  if(useCache)
        	  {
        		  nautilusCache.cacheExtendedNotifications(parcel, courseId, sourceEvents);       	  		
        	  }
          }

          catch(Exception e)
          {
            NautilusToolbox.logError("Error caching notifications for user " +
                PersistUtil.getSafeIdString(userId), e);
          }
        }

        // Cache hit - we'll cross-check with security (only relevant for cache
        // hits - fresh new items have already been filtered)
        else
        {
          // Drop notifications from the cached array if the user
          // is no longer allowed to view them  
          List<ExtendedNotificationItem> copyOfCachedNotifications = new ArrayList<ExtendedNotificationItem>(bolus.getNotifications());
          // Only the tool viewing check is reapplied to cached items; admin method settings and
          // checkIfUserReallyCares are not, so a cache hit reflects them as they stood when
          // cached. Removal works on a copy, so the cached list itself is left unchanged.
          Iterator<ExtendedNotificationItem> iter = copyOfCachedNotifications.iterator();
          
          while(iter.hasNext())
          {
            ExtendedNotificationItem item = iter.next();

            boolean includeNotification = DiscoveryManagerFactory.getInstance().checkIfToolAllowsViewing(userId, item);

            if(!includeNotification)
            {
              iter.remove();
            }
          }

          // Build the parcel from the cached data
          parcel = new UserNotificationsParcel(userId,
                                               copyOfCachedNotifications, 
                                               bolus.getUnseenRecipients(), 
                                               bolus.getDateAdded());
        }

        // Mark everything as seen, if applicable 
        if(markNotificationsSeen && !isObserver)
        {
          if(parcel.getUnseenRecipients().size() > 0)
          {
            markNotificationsSeen(parcel);
          }
        }

        return(parcel);
      }
      else
      {
        return(EMPTY_PARCEL);
      }
    }

    catch(Exception e)
    {
      throw new NestedRuntimeException("Error loading the given user: " + PersistUtil.getSafeIdString(userId), e);
    }
  }

  /**
   * Filters the given list in place through its iterator, so the caller's list is changed and then
   * wrapped in the parcel. An item stays only if the admin setting for its source and event is on,
   * then either it overrides settings or the user's own "DA" method setting for that course is on,
   * then the tool allows viewing, and finally the user really cares. Each unseen item that stays
   * adds its recipient id.
   */
  private UserNotificationsParcel prepareNotificationParcel(Id userId, List<ExtendedNotificationItem> notifications) throws Exception
  {
    ArrayList<Id> unseenRecipients = new ArrayList<Id>();

    Iterator<ExtendedNotificationItem> iter = notifications.iterator();
    while(iter.hasNext())
    {
      ExtendedNotificationItem item = iter.next();
      // The course is loaded once per item, so ten items mean ten course lookups; a failed lookup
      // propagates as an exception.
      ContextType contextType = (CourseManagerFactory.getInstance().getCourse(item.getCourseId()).getServiceLevelType() == Course.ServiceLevel.COMMUNITY ?
          ContextType.ORG : ContextType.COURSE);
      NotificationMethodSetting adminSetting =
          NotificationSettingsHelper.getAdminMethodSetting(item.getSourceType(), item.getEventType(), contextType, null);
      boolean includeNotification = false;

      if(adminSetting.getIsEnabled())
      {
        // overrideSettings skips the user's own method preference but not the admin switch checked
        // just above.
        if(item.getOverrideSettings())
        {
          includeNotification = true;
        }

        else
        {
          NotificationMethodEnabledInfo enabledInfo =
              NotificationSettingsHelper.isNotificationMethodEnabledForCourseUser(item.getSourceType(), item.getEventType(), contextType,
                  "DA", userId, item.getCourseId());
          includeNotification = enabledInfo.enabled;
        }
      }

      // Each later check runs only if the earlier ones passed, so the discovery calls are skipped
      // for items already excluded.
      if(includeNotification)
      {
        includeNotification = DiscoveryManagerFactory.getInstance().checkIfToolAllowsViewing(userId, item);
      }

      if(includeNotification)
      {
        includeNotification = DiscoveryManagerFactory.getInstance().checkIfUserReallyCares(userId, item);
      }

      if(!includeNotification)
      {
        iter.remove();
      }
      else
      {
        // Keep this notification - also, is it unseen?
        if(!item.isSeen())
        {
          unseenRecipients.add(item.getRecipientId());
        }
      }
    }

    // Passes no add date, unlike parcels rebuilt from the cache.
    return(new UserNotificationsParcel(userId, notifications, unseenRecipients, null));
  }

  /**
   * Writes recipient rows for receivers and senders. Each side uses the composite's status
   * override when one is set and its own initial status otherwise, and every row is tagged with
   * the composite's uuid.
   */
  @Override
  public void addRecipientsAndSenders(NotificationItemComposite composite)
    throws PersistenceException
  {

    // See if we have any overrides to apply
    Status statusOverride = (composite.getStatusOverride() == null ? null : composite.getStatusOverride());

    // get the notification id
    String uuid = composite.getUUID();

    // determine if our current date is before the notification start date
    boolean startDateReached = composite.getNotificationItem().getStartDate().after(Calendar.getInstance());

    // We have overriding setting
    if(composite.getNotificationItem().getOverrideSettings() && !startDateReached)
    {
      // Forces NOTIFIED on receivers and senders alike and replaces any override the composite
      // supplied.
      statusOverride = Status.NOTIFIED;
    }

    // Process receivers & senders
    if(composite.getReceivers() != null)
    {
      Status receiverStatus = composite.getReceivers().getInitialStatus(); 
      addActors(composite.getReceivers(), statusOverride == null ? receiverStatus : statusOverride, composite.getNotificationItem(),
          Type.RECEIVER, uuid);
    }

    if(composite.getSenders() != null)
    {
      Status senderStatus = composite.getSenders().getInitialStatus(); 
      addActors(composite.getSenders(), statusOverride == null ? senderStatus : statusOverride, composite.getNotificationItem(),
          Type.SENDER, uuid);
    }    
  }

  /**
   * Uses only the first target kind present, in this order: users, entitlements, group users,
   * groups; actors holding both users and groups get user rows only. The last three kinds also
   * need a valid course id on the item, and a non-anonymous actor set with nothing usable just
   * logs a warning.
   */
  @Override
  public void addActors(NotificationActors actors, Status initialStatus, NotificationItem notification, Type type, String uuid)
    throws PersistenceRuntimeException
  {
    // Add direct user recipients, if applicable
    if(actors.hasUsers())
    {
      // Process our users
      for(Id userId : actors.getUsers())
      {
        // Create the recipient
        NotificationItemRecipient recipient = new NotificationItemRecipient(notification.getId(), userId, initialStatus, type, null);
        // The uuid tag lets getNotificationDigestBatchForBlitz and clearUUID find the rows written
        // in this pass.
        recipient.setUUID(uuid);
        // Ignore duplicates, in case any exist
        _recipientDAO.persistUnlessExtant(recipient);
      }
    }

    // Add recipients by roles, if specified
    else if(actors.hasEntitlements() && Id.isValid(notification.getCourseId()))
    {
      // Role-based recipients are expanded by the DAO in one call from the course id and
      // entitlement uids rather than user by user here.
      _recipientDAO.insertByCourseIdAndEntitlement(notification, actors.getEntitlementUids(), initialStatus, type, uuid);
    }

    // We are going to add recipients by group user
    else if(actors.hasGroupUsers() && Id.isValid(notification.getCourseId()))
    {
      for(NotificationGroupUser groupUser : actors.getGroupUsers())
      {
        // Create the recipient
        NotificationItemRecipient recipient = new NotificationItemRecipient(notification.getId(), groupUser.getUserId(), initialStatus, type,
            groupUser.getGroupId());
        recipient.setUUID(uuid);
        // Ignore duplicates, in case any exist
        _recipientDAO.persistUnlessExtant(recipient);
      }
    }

    // Add group recipient, if applicable
    else if(actors.hasGroups() && Id.isValid(notification.getCourseId())) {
      // Whole groups are expanded to members by the DAO in one call, in the same way as
      // entitlements.
      _recipientDAO.insertByCourseIdAndGroups(notification, actors.getGroups(), initialStatus, type, uuid);
    }

    
    // No recipients? Show warning
    else if(!actors.isAnonymous())
    {
      // Anonymous actor sets may legitimately yield nobody, so only non-anonymous ones get this
      // warning.
      logWarning("No " + type + " were added because either no user ids, or no user roles or no group ids and course id were specified");
    }
  }

  /**
   * checkForDates()
   * This method is responsible for ensuring that the notification item
   * has a start date set.
   *
   * @param notification The NotificationItem to process.
   */
  private void checkForDates(NotificationItem notification)
  {
    if(notification.getStartDate() == null)
    {
      notification.setStartDate(Calendar.getInstance());
    }
  }

  /**
   * Stores target definitions, not recipients: receiver and sender entitlements go to the role
   * table and receiver groups to the group table. The enrollment hooks read these rows to add
   * users who join later, and sender groups are never stored.
   */
  private void addNotificationTargets(NotificationItemComposite composite, Id notificationItemId)
  {
    if(composite.getReceivers() != null)
    {
      // Process receiver recipients & groups
      addEntitlements(composite.getReceivers(), notificationItemId, Type.RECEIVER);

      if(composite.getReceivers().hasGroups())
      {
        addGroups(composite.getReceivers(), notificationItemId);
      }
    }
    
    if(composite.getSenders() != null)
    {
      // Process sender recipients
      addEntitlements(composite.getSenders(), notificationItemId, Type.SENDER);
    }
  }

  /**
   * One DAO call inserts every entitlement uid for the type; nothing is written when the actors
   * have no entitlements.
   */
  private void addEntitlements(NotificationActors actors, Id notificationItemId, Type type)
  {
    if(actors.hasEntitlements())
    {
      _roleDAO.insertByNotificationItemIdAndEntitlements(notificationItemId, actors.getEntitlementUids(), type);
    }

  }

  /**
   * One group row per group id, each persisted on its own.
   */
  private void addGroups(NotificationActors actors, Id notificationItemId)
  {
    // Process group targets
    for(Id groupId : actors.getGroups())
    {
      _groupDAO.persist(new NotificationItemGroup(groupId, notificationItemId));
    }
  }

  /**
   * Failures are only logged as warnings, so callers such as addPendingDataForCreate carry on even
   * if the flag is left set.
   */
  @Override
  public void updateDataPendingInd(Id eudItemId, boolean isDataPending)
  {
    try
    {
      _itemDAO.updateDataPendingIndByNotificationId(eudItemId, isDataPending);
    }

    catch(Exception e)
    {
      logWarning("Failed to update data-pending status for notification item with id: " + PersistUtil.getSafeIdString(eudItemId), e);
    }

    
  }

  /**
   * Any failure returns null rather than an empty list, so callers must check for null.
   */
  @Override
  public List<NotificationItem> getNotificationByExpiredDataPendingInd()
  {
    try
    {
      return(_itemDAO.loadItemsWithExpiredPendingData());
    }

    catch(Exception e)
    {
      return(null);
    }
  }

  /**
   * For each non-group item in the course, the stored receiver and sender roles are matched
   * against the entitlements of the user's course role, and each match becomes a recipient row;
   * all of them are inserted in one JDBC batch. Group-based recipients are added afterwards.
   * Errors are logged without the exception and never rethrown.
   */
  @Override
  public void addRecipientsForNewEnrollment(CourseMembership enrollment)
  {
    String msg = "Class: NotificationStoreManagerImpl, Method: addRecipientsForNewEnrollment. New enrollment, user: %s in course: %s";
    NautilusToolbox.logInfo(String.format(msg, PersistUtil.getSafeIdString(enrollment.getUserId()), PersistUtil.getSafeIdString(enrollment.getCourseId())));
    // load all notifications for the course
    try
    {
      // Of each loaded item, only its id and default receiver and sender statuses are used below.
      List<NotificationItem> notifications = _itemDAO.loadLightWeightNonGroupItems(enrollment.getCourseId(), true);

      if(CollectionUtils.isNotEmpty(notifications))
      {
        // A role with no entitlements matches nothing, so the role-based rows are skipped, but the
        // group step below still runs.
        Set<String> entitlementUids = getEntitlementUids(enrollment.getRole());

        if(CollectionUtils.isNotEmpty(entitlementUids))
        {
          // list to collect all the recipients to be added 
          List<NotificationItemRecipient> recipientsToAdd = new ArrayList<NotificationItemRecipient>();

          for(NotificationItem item : notifications)
          {
            // get notification roles for the notification 
            Map<NotificationItemRecipient.Type, List<NotificationItemRole>> notificationRoles = getNotificationRoles(item.getId());

            // check if user's role's entitlements belongs to receiver's list
            // if so add a recipient
            NotificationItemRecipient receiver = checkAndInitNewRecipient(item, enrollment, NotificationItemRecipient.Type.RECEIVER,
                entitlementUids, notificationRoles.get(NotificationItemRecipient.Type.RECEIVER));

            // if a new recipient is created for the receiver add to the list
            if(receiver != null)
            {
              recipientsToAdd.add(receiver);
            }

            // check if user's role's entitlements belongs to sender's list
            // if so add a recipient
            NotificationItemRecipient sender = checkAndInitNewRecipient(item, enrollment, NotificationItemRecipient.Type.SENDER, entitlementUids,
                notificationRoles.get(NotificationItemRecipient.Type.SENDER));

            // if a new recipient is created for the sender add to the list
            if(sender != null)
            {
              recipientsToAdd.add(sender);
            }
          }

          // persist all the recipients in a batch
          persistRecipients(recipientsToAdd);
        }
      }
      
      // check if user belonging to new enrollment is already a part of 
      // group and add the user as a group recipient
      addRecipientsForNewGroupEnrollment(enrollment);

    }
    catch(Exception e)
    {
      logError("Error adding recipient for user: " + PersistUtil.getSafeIdString(enrollment.getUserId()) + " and course: " + PersistUtil.getSafeIdString(enrollment.getCourseId()));
    }
  }

  /**
   * This method loads all the roles for a given notification and organizes
   * them by the recipient type
   * 
   * @param notificationItemId the notification item whose roles are loaded
   * @return the roles keyed by recipient type
   */
  private Map<NotificationItemRecipient.Type, List<NotificationItemRole>> getNotificationRoles(Id notificationItemId)
  {
    Map<NotificationItemRecipient.Type, List<NotificationItemRole>> recipientTypeToNotificationRolesMap =
        new HashMap<Type, List<NotificationItemRole>>();
    List<NotificationItemRole> notificationRoles = _roleDAO.loadByNotificationId(notificationItemId);
    if(CollectionUtils.isNotEmpty(notificationRoles))
    {
      for(NotificationItemRole role : notificationRoles)
      {
        Type recipientType = role.getType();
        List<NotificationItemRole> roleList = recipientTypeToNotificationRolesMap.get(recipientType);
        // A recipient type with no roles gets no key, so a caller's get returns null, which
        // CollectionUtils.find treats as no match.
        if(CollectionUtils.isEmpty(roleList))
        {
          roleList = new ArrayList<NotificationItemRole>();
          recipientTypeToNotificationRolesMap.put(recipientType, roleList);
        }
        roleList.add(role);
      }
    }
    return recipientTypeToNotificationRolesMap;
  }

  /**
   * Takes a list of notification item recipients and persist them all to
   * the database in a batch
   * 
   * @param recipientsToAdd
   */
  private void persistRecipients(List<NotificationItemRecipient> recipientsToAdd)
  {
    if(CollectionUtils.isNotEmpty(recipientsToAdd))
    {
      // The insert is built from the configured database's DML helper; the column order fixes
      // parameter positions 1 to 8 set below.
      DbTypeDML dml = BbDatabase.getDefaultInstance().getType().getDML();
      String sql = dml.insert("eud_item_recipient",
          Lists.newArrayList(new String[] { "eud_item_pk1", "user_pk1", "group_pk1", "type", "status", "reminded_ind", "seen_ind", "uuid" }));
      JdbcQueryHelper insertJdbcQueryHelper = new JdbcQueryHelper(sql, false);
      try
      {
        int count = 0;
        for(NotificationItemRecipient recipient : recipientsToAdd)
        {
          insertJdbcQueryHelper.setId(1, recipient.getNotificationItemId());
          insertJdbcQueryHelper.setId(2, recipient.getUserId());
          insertJdbcQueryHelper.setId(3, recipient.getGroupId());
          insertJdbcQueryHelper.setString(4, recipient.getType().getTypeKey());
          insertJdbcQueryHelper.setString(5, recipient.getStatus().getStatusKey());
          insertJdbcQueryHelper.setYesNo(6, recipient.getReminded());
          // The reminded and seen flags are stored as yes/no values, and a null group id is
          // written for role-based rows.
          insertJdbcQueryHelper.setYesNo(7, recipient.isSeen());
          insertJdbcQueryHelper.setString(8, recipient.getUUID());
          insertJdbcQueryHelper.addBatch();
          count++;
          // Flushes every 300 rows; with exactly 600 rows both flushes happen in the loop and the
          // check after the loop skips the final call.
          if(count % BATCH_SIZE == 0)
          {
            insertJdbcQueryHelper.executeAndClearBatch();
          }
        }
        if(count % BATCH_SIZE != 0)
        {
          insertJdbcQueryHelper.executeBatch();
        }
      }
      finally
      {
        // The helper is closed even when a batch fails; the exception still reaches the catch in
        // addRecipientsForNewEnrollment.
        insertJdbcQueryHelper.close();
      }
    }
  }

  /**
   * If one of the notification roles matches the given entitlements, this method initializes a new
   * NotificationItemRecipient instance with the item's default status for the recipient type
   * 
   * @param item
   * @param enrollment
   * @param recipientType
   * @param entitlements
   * @param notificationRoles
   * @return the new recipient, or null if no role matches
   */
  private NotificationItemRecipient checkAndInitNewRecipient(NotificationItem item, CourseMembership enrollment,
      NotificationItemRecipient.Type recipientType, Set<String> entitlements, List<NotificationItemRole> notificationRoles)
  {
    NotificationItemRecipient recipient = null;
    if(CollectionUtils.find(notificationRoles, new RolePredicate(entitlements)) != null)
    {
      // The new row takes the item's stored default status for its type, which addNotification set
      // from the actors' initial statuses; the group stays null because the match came from a
      // role.
      recipient = new NotificationItemRecipient(item.getId(), enrollment.getUserId(), (recipientType == NotificationItemRecipient.Type.RECEIVER ?  
          item.getDefaultReceiverStatus() : item.getDefaultSenderStatus()), recipientType,
          null);
    }
    return recipient;
  }
  
  /**
   * Get the entitlement UIDs for a course role
   * 
   * @param courseRole CourseMembership.Role
   * @return Set<String> entitlements
   */
  private Set<String> getEntitlementUids(CourseMembership.Role courseRole) throws Exception
  {

    Set<String> entitlementUids = new HashSet<String>();
    CourseRoleEntitlementDbLoader loader = CourseRoleEntitlementDbLoader.Default.getInstance();
    // Entitlements are looked up by the role's identifier; a role with none gives an empty set.
    List<RoleEntitlement> entitlements = loader.loadByRoleIdentifier(courseRole.getIdentifier());

    if (CollectionUtils.isNotEmpty(entitlements)) {
      for(RoleEntitlement entitlement : entitlements) 
      {
        entitlementUids.add(entitlement.getEntitlementUid());
      }
    }
    
    return entitlementUids;

    
  }

  /*
   * This method holds the logic to determine if a given role qualifies as a recipient for a notification role
   */
  private static class RolePredicate implements Predicate
  {

    /**
     * Entitlement uids of the enrolling user's role, kept by reference from the caller.
     */
    Set<String> _entitlements;

    public RolePredicate(Set<String> entitlements)
    {
      this._entitlements = entitlements;
    }

    @Override
    public boolean evaluate(Object arg0)
    {
      NotificationItemRole notificationItemRole = (NotificationItemRole)arg0;
      return (this._entitlements.contains(notificationItemRole.getEntitlement()));
    }
  }

  // add recipients for notifications when an existing user enrolls
  // in an existing group
  private void addRecipientsForNewGroupEnrollment(CourseMembership enrollment)
  {
    // Asks for the group targets in this course whose groups the enrollment already belongs to;
    // each match becomes one receiver row.
    List<NotificationItemGroup> itemGroupsForGroupsEnrolledByUser = _groupDAO.loadItemGroupsForGroupsEnrolledByUser(enrollment.getCourseId(),
        enrollment.getId(), true);
    if(CollectionUtils.isNotEmpty(itemGroupsForGroupsEnrolledByUser))
    {
      for(NotificationItemGroup itemGroup : itemGroupsForGroupsEnrolledByUser)
      {
        // eud item id, group id and user id
        addRecipientForGroupNotification(itemGroup.getNotificationItemId(), enrollment, itemGroup.getGroupId());
      }
    }
  }

  /**
   * Group recipients always start as UNPROCESSED receivers instead of taking the item's default
   * status. A failed insert is logged per row, so one failure does not stop the others.
   */
  private void addRecipientForGroupNotification(Id eudItemId, CourseMembership enrollment, Id groupId)
  {
    try
    {
      this._recipientDAO.persist(new NotificationItemRecipient(eudItemId, enrollment.getUserId(), NotificationItemRecipient.Status.UNPROCESSED,
          NotificationItemRecipient.Type.RECEIVER, groupId));
    }
    catch(Exception e)
    {
      logError("Error adding group recipient for user: " + PersistUtil.getSafeIdString(enrollment.getUserId()) + " and course: "
          + PersistUtil.getSafeIdString(enrollment.getCourseId()));
    }
  }
  /**
   * Adds every pairing of the group's items with the given enrollments: 3 items and 4 enrollments
   * give 12 receiver inserts, each through addRecipientForGroupNotification. An empty or null id
   * list does nothing.
   */
  @Override
  public void addRecipientsForNewGroupEnrollment(Id groupId, Collection<Id> enrollmentIds)
  {
    try
    {
      if(CollectionUtils.isNotEmpty(enrollmentIds))
      {
        List<Id> courseUserIds = new ArrayList<Id>();
        courseUserIds.addAll(enrollmentIds);
  
        List<CourseMembership> enrollments = 
            CourseMembershipDAO.get().loadByIdsAndCourseIdsAndUserIdsAndRoleIds(courseUserIds, null, null, null);
  
        List<Id>notificationIds = _itemDAO.loadIdsByGroupId(groupId, null);
  
        for(Id notificationId : notificationIds)
        {
          for(CourseMembership enrollment : enrollments)
          {
            addRecipientForGroupNotification(notificationId, enrollment, groupId);
          }
        }
      }
    }
    catch(PersistenceRuntimeException e)
    {
      NautilusToolbox.logError("Error generating notifications for new group enrollment", e);
      throw new NotificationException("Error generating notifications for new group enrollment", e);
    }

  }

  @Override
  public void updateRecipientsForModifiedEnrollment(CourseMembership enrollment)
  {
    // remove the user's course recipients and add them again for the modified enrollment
    NautilusToolbox.logInfo("Class: NotificationStoreManagerImpl, Method: updateRecipientsForModifiedEnrollment.  Updating enrollment, user: " +
        PersistUtil.getSafeIdString(enrollment.getUserId()) + " in course: " + PersistUtil.getSafeIdString(enrollment.getCourseId()));
    // The old rows are deleted first so the re-add reflects the new role; in the reverse order the
    // delete would remove the rows just added.
    this.hardDeleteCourseRecipient(enrollment.getCourseId(), enrollment.getUserId());
    this.addRecipientsForNewEnrollment(enrollment);
  }

  @Override
  public void updateCourseContentId(Id oldContentId, Id newContentId, String newSourceType, String eventUrl, String title)
  {
    NautilusToolbox.logInfo("Class: NotificationStoreManagerImpl, Method: updateCourseContentId.  Updating course content from " +
        PersistUtil.getSafeIdString(oldContentId) + " to " + PersistUtil.getSafeIdString(newContentId));
    // Repoints items from the old content id to the new one and rewrites source type, event URL
    // and title in a single DAO call.
    _itemDAO.updateCourseContentIdAndSourceType(oldContentId, newContentId, newSourceType, eventUrl, title);
  }

  @Override
  public void removeByParentAndSourceType(String parentId, String sourceType)
  {
    NautilusToolbox.logInfo("Class: NotificationStoreManagerImpl, Method: removeByParentAndSourceType.  Removing parent: " + parentId + " and source type: " + sourceType );
    _itemDAO.removeByParentAndSourceType(parentId, sourceType);
  }

  @Override
  public void removeByParentAndSourceType(Set<Id> parentIdSet, String sourceType) throws PersistenceException 
  {
    try
    {
      _itemDAO.removeByParentIdSetAndSourceType(parentIdSet, sourceType);
    }
    
    catch(PersistenceRuntimeException pre)
    {
      // Key-not-found means nothing matched and is ignored; any other persistence runtime error is
      // rethrown to the caller.
      if(!pre.getIsKeyNotFoundException())
      {
        throw(pre);
      }
    }
  }

  @Override
  public void removeBySourceAndSourceType(Set<Id> sourcePk1Set, String sourceType) throws PersistenceException {
    try
    {
      _itemDAO.removeBySourcePk1SetAndSourceType(sourcePk1Set, sourceType);
    }
    
    catch(PersistenceRuntimeException pre)
    {
      // Same rule as above: an empty match is tolerated and other failures propagate.
      if(!pre.getIsKeyNotFoundException())
      {
        throw(pre);
      }
    }    
  }
  
  @Override
  public void removeByParentAndSourceTypeAndEventType(String parentId, String sourceType, String eventType)
  {
    NautilusToolbox.logInfo("Class: NotificationStoreManagerImpl, Method: removeByParentAndSourceTypeAndEventType.  Removing parent: " + parentId + " and source type: " +
        sourceType + " and event type: " + eventType);
    _itemDAO.removeByParentAndSourceTypeAndEventType(parentId, sourceType, eventType);
  }

  @Override
  public void removeBySourcePk1AndSourceType(String sourceId, String sourceType)
  {
    _itemDAO.removeBySourcePk1AndSourceType(sourceId, sourceType);
  }

  /**
   * Important items keep the row, marked DELETED; for other items the row is removed. If no item
   * is found for this recipient, the call silently does nothing.
   */
  @Override
  public void removeRecipient(Id recipientId)
  {
    try
    {
      NotificationItem item = _itemDAO.loadByRecipientId(recipientId);

      // If this is an important notification
      if(item.getImportant())
      {
        // We are going to mark the recipient as deleted and return
        _recipientDAO.updateStatusByNotificationRecipientId(recipientId, NotificationItemRecipient.Status.DELETED);
      }

      // Otherwise we can delete this recipient
      else
      {
        _recipientDAO.deleteById(recipientId);
      }
    }

    catch(KeyNotFoundException e)
    {
      // This is okay
    }
  }

  @Override
  public void updateTitleByContentId(String title, Id contentId)
  {
    NautilusToolbox.logInfo("Class: NotificationStoreManagerImpl, Method: updateTitleByContentId.  Updating title: " + title + "by content id: " + PersistUtil.getSafeIdString(contentId));
    try
    {
      // Runs only with a non-empty title and a set content id; other input does nothing, and
      // failures are logged as warnings, never thrown.
      if(StringUtil.notEmpty(title) && contentId != null && contentId.getIsSet())
      {
        _itemDAO.updateTitleByContentId(title, contentId);        
      }
    }

    catch(Exception e)
    {
      NautilusToolbox.logWarning("Failed to update title for notification item with content id: " + PersistUtil.getSafeIdString(contentId), e);
    }    
  }
  
  /**
   * Needs an item, actors, a type and at least one of users, entitlements or groups. Only one kind
   * is deleted: users before groups and groups before entitlements, an order that differs from
   * addActors, which tries entitlements before groups.
   */
  @Override
  public void hardDeleteActors(NotificationItem notificationItem, NotificationActors actors, Type type)
  {
    if((notificationItem != null) && (actors != null) && (type != null) &&
       (((actors.getUsers() != null) && (actors.getUsers().size() > 0)) || (actors.hasEntitlements()) || ((actors.getGroups() != null) && (actors.getGroups().size() > 0))))
    {
      Set<Id> groupIds = actors.getGroups();
      Set<String> entitlements = actors.getEntitlementUids();
      Set<Id> userIds = actors.getUsers();
      Id notificationId = notificationItem.getId();
      Id courseId = notificationItem.getCourseId(); 
      
      if(userIds != null && userIds.size() > 0)
      {
        _recipientDAO.hardDeleteActorsByNotificationIdAndUserIds(notificationId, userIds, type);
      }
      else if(groupIds != null && groupIds.size() > 0)
      {
        _recipientDAO.hardDeleteActorsByNotificationIdAndGroupIds(notificationId, courseId, groupIds, type);
      }
      else
      {
        if(entitlements != null)
        {
          _recipientDAO.hardDeleteActorsByNotificationIdAndEntitlement(notificationId, courseId, entitlements, type);   
        }
      }
    } 
  }
  
  
  @Override
  public void deleteOverridenRecipients(SourceId sourceId, Set<Id> senderUserIds,
      Set<Id> receiverUserIds,RecipientDeletionPolicy replacementPolicy)
      throws PersistenceException {
    // Source-based form of the policy prune, covering sender and receiver user sets separately.
    _recipientDAO.deleteOverridenRecipientsBySourceIdAndUserIds(sourceId, senderUserIds, receiverUserIds, replacementPolicy);
  }

  @Override
  public void removeBySourcePk1AndSourceTypeAndOwnerId(String sourceId, String sourceType, Id ownerId)
  {
    _itemDAO.removeBySourcePk1AndSourceTypeAndOwnerId(sourceId, sourceType, ownerId);  
  }
  
  @Override
  public void removeByParentPk1AndSourcePk1(String parentId, String sourceId) {
    _itemDAO.removeByParentPk1AndSourcePk1(parentId, sourceId);
  }

  @Override
  public Map<String, Map<String, SourceId>> loadSourceIdsForFirstLevelNotificationsByCourseId(Id courseId)
      throws PersistenceRuntimeException
  {    
    return _itemDAO.loadSourceIdsForFirstLevelNotificationsByCourseId(courseId);
  }  
  
  @Override
  public void addPendingData(NotificationItemComposite composite) 
  {
    // Defaults to resending, so in append mode the existing rows of the given actors are deleted
    // and recreated.
    addPendingData(composite, true);
  }
  
  /**
   * Routes by the composite's mode, checked in the order add-new, append, replace; a composite
   * whose item has no set id is ignored. Any exception is logged and rethrown as
   * DiscoveryException.
   */
  @Override
  public void addPendingData(NotificationItemComposite composite, boolean resendIfRecipientExists)  {
    try
    {
      // Only process composites whose notification item has been persisted
      if(composite != null && 
         composite.getNotificationItem().getId() != null && 
         composite.getNotificationItem().getId().getIsSet())
      {
        if(composite.getIsAddNew())
        {
          // Add pending data for new notification item 
          addPendingDataForCreate(composite);
        }
        else if(composite.getIsAppend())
        {
          // Add recipients for existing notification item 
          appendRecipients(composite, resendIfRecipientExists);
        }
        else if(composite.getIsReplace())
        {
          // delete existing recipients and roles and add new  
          replaceRecipients(composite);
          // After the group recipients are replaced, overridden rows are pruned by policy, and
          // then the role policy either removes receiver roles or adds the receivers' entitlements
          // as both roles and recipients.
          _recipientDAO.deleteOverridenRecipients(composite.getNotificationItemId(), composite.getRecipientDeletionPolicy());  
          
          // DELETE removes receiver roles only; sender roles stay in place.
          if(RoleModifyPolicy.DELETE.equals(composite.getRoleDeletionPolicy()))
          {
            _roleDAO.deleteByNotificationItemIdAndType(composite.getNotificationItemId(), Type.RECEIVER);  
          }
          else if(RoleModifyPolicy.ADD.equals(composite.getRoleDeletionPolicy()))
          {
            // ADD writes the role rows and the matching recipients together, so current members
            // get rows now and later enrollments can still match the new entitlements.
            _roleDAO.insertByNotificationItemIdAndEntitlements(composite.getNotificationItemId(), 
                composite.getReceivers().getEntitlementUids(), Type.RECEIVER);
            _recipientDAO.insertByCourseIdAndEntitlement(composite.getNotificationItem(), 
                composite.getReceivers().getEntitlementUids(), composite.getReceivers().getInitialStatus(), Type.RECEIVER, composite.getUUID());
          }
        }
      }
    }
    catch(Exception e)
    {
      String message = getLocalizedString("nautilus.add.notification.database.error");
      logError(message, e);
      throw new DiscoveryException(message, e);
    } 
  }
  
  /**
   * Adds rows before pruning, so the deletion policy runs against a set that already includes the
   * new rows.
   */
  private void processNewRecipients(NotificationItemComposite composite) throws PersistenceException
  {
    NautilusToolbox.assertNotNull(composite, "composite");
    // add recipients to the database
    addRecipientsAndSenders(composite);
    _recipientDAO.deleteOverridenRecipients(composite.getNotificationItemId(), composite.getRecipientDeletionPolicy());
  }
  
  /**
   * The pending flag is cleared only after the recipients are written; if writing fails the flag
   * stays set and the error becomes a DiscoveryException.
   */
  private void addPendingDataForCreate(NotificationItemComposite composite)
  {
    NautilusToolbox.logInfo("Class: NotificationStoreManagerImpl, Method: addPendingDataForCreate.  Add pending data for item: " + composite);
    try
    {
      // Only process composites with a valid notification item id
      if(composite != null && Id.isValid(composite.getNotificationItem().getId()))
      {
        processNewRecipients(composite);
        
        updateDataPendingInd(composite.getNotificationItem().getId(), false);
      } 
    }
    
    catch(Exception e)
    {
      String message = getLocalizedString("nautilus.add.notification.database.error");
      logError(message, e);
      throw new DiscoveryException(message, e);
    }
  }
  
  /**
   * The parcel itself is left unchanged, so the caller still sees these items as unseen; the
   * status change goes through NautilusQueueScheduler.
   */
  private void markNotificationsSeen(UserNotificationsParcel parcel)
  {
    if(parcel.getUnseenRecipients().size() > 0)
    {
      // We'll schedule a seen status update for all unseen notifications
      NautilusQueueScheduler.scheduleSeenStatusUpdate(parcel.getUnseenRecipients(), parcel.getUserId());
    }    
  }
  
  /**
   * With resendIfRecipientExists, the given actors' current rows are hard-deleted first so they
   * come back with fresh status; without it, the duplicate-skipping insert in addActors applies.
   * Failures are logged as warnings and not rethrown.
   */
  private void appendRecipients(NotificationItemComposite composite, boolean resendIfRecipientExists)
  {
    NotificationItem notificationItem = composite.getNotificationItem();
    try  
    {
      if(resendIfRecipientExists)
      {
        // Remove Actors
        // Delete receivers
        if(composite.getReceivers() != null)
        {
          hardDeleteActors(notificationItem, composite.getReceivers(), Type.RECEIVER);
        }
  
        // Delete senders
        if(composite.getSenders() != null)
        {
          hardDeleteActors(notificationItem, composite.getSenders(), Type.SENDER);  
        }
      }
      
      // add the new recipients
      processNewRecipients(composite);
    }
    
    catch(Exception e)
    {
      NautilusToolbox.logWarning("Failed to append recipients for notification item with Id=" + PersistUtil.getSafeIdString(notificationItem.getId()), e);
    }
  }
  
  /**
   * For each id, the user's row is hard-deleted if the item is not important and marked DELETED if
   * it is. Any id that still has no row for the user is returned as a failure map with code 404.
   * Ids that are not PkId are logged and dropped without a failure entry.
   */
  private List<Map<String, String>> removeRecipientsReturnFailures(List<Id> notificationIds, Id userId, 
      boolean restrictUserImportantNotif) throws PersistenceRuntimeException, PersistenceException
  {
    
    // Notifications to be completely deleted or marked as deleted
    NautilusToolbox.logInfo("Class: NotificationStoreManagerImpl, Method: removeRecipients. Removing Recipients: for user " + PersistUtil.getSafeIdString(userId));
    
    // Maps each id to its numeric key as text. Entries are removed as they are handled, so what
    // remains is still unresolved.
    Map<Id,String> notificationMap = new HashMap<Id,String>();
    
    for (Id notificationId : notificationIds)
    {
      if (notificationId instanceof PkId)
      {
        PkId pkid = (PkId) notificationId;
        // The key is kept as text because hardDeleteRecipientsByNotificationIdsAndUserId takes a
        // list of strings.
        notificationMap.put(notificationId, pkid.getKey() + "");
      }
      else
      {
        NautilusToolbox.logError("Received an id that was not a PkId", null);
      }
    }
    
    Id[] notificationIdArray = new Id[notificationMap.size()];
    notificationMap.keySet().toArray(notificationIdArray);
    
    // load non important app notification items 
    try
    {
      List<NotificationItem> nonImportantList = null;
      if(restrictUserImportantNotif)
      {
        nonImportantList = _itemDAO.loadByIdListAndImportantIndByUser(notificationIdArray, false, userId);
      }
      else
      {
        nonImportantList = _itemDAO.loadByIdListAndImportantInd(notificationIdArray, false);
      }
      
      
      if(nonImportantList != null && nonImportantList.size() > 0)
      {
        List<String> nonImportantNotificationIdList = new ArrayList<String>();
        
        for(NotificationItem item : nonImportantList)
        {
          // Removing handled ids here keeps them out of both the DELETED update and the failure
          // list.
          String strNotificationId = notificationMap.remove(item.getId());
          nonImportantNotificationIdList.add(strNotificationId);
        }
        
        hardDeleteRecipientsByNotificationIdsAndUserId(nonImportantNotificationIdList, userId);
      }
    }
    
    catch(PersistenceRuntimeException pre)
    {
      if(!pre.getIsKeyNotFoundException())
      {
        throw(pre);
      }
    }
    
    // We need map with key as recipient id and notification id as value for recipient status update later
    Map<Long,Id> recipientIdToNotificationIdMap = new TreeMap<Long,Id>();
    
    if(notificationMap.size() > 0)
    {
      try
      {
        // loads app notifications not deleted from the list of notification ids and user id
        Id[] importantNotificationIdArray = new Id[notificationMap.size()];
        notificationMap.keySet().toArray(importantNotificationIdArray);
        List<NotificationItemRecipient> recipients = _recipientDAO.loadByNotificationIdsAndUserId(importantNotificationIdArray, userId);
        
        if(recipients != null && recipients.size() > 0)
        {
          for(NotificationItemRecipient recipient : recipients)
          {
            long recipientId = ((PkId)recipient.getId()).getKey();
            recipientIdToNotificationIdMap.put(recipientId, recipient.getNotificationItemId());
          }
          
          Set<Id> notificationIdsSet = new HashSet<Id>();
          notificationIdsSet.addAll(recipientIdToNotificationIdMap.values());
          // Marks the user's rows on these items DELETED in one call, with no exemption for
          // neuters.
          updateStatus(notificationIdsSet, userId, NotificationItemRecipient.Status.DELETED, false);
        }
      }
      
      catch(PersistenceRuntimeException pre)
      {
        if(!pre.getIsKeyNotFoundException())
        {
          throw(pre);
        }
      }
    }
    List <Map<String,String>> listOfFailedIds = new ArrayList<Map<String,String>>();
    Collection<Id> importantNotifIds =  recipientIdToNotificationIdMap.values();
	// For ids A (not important), B (important, with a row for the user) and C (no row for the
	// user), A is hard-deleted, B is marked DELETED, and only C comes back as a failure.
	if(!notificationMap.isEmpty())
	{
	  for(Id notificationId : notificationMap.keySet())
	  {
		if(!importantNotifIds.contains(notificationId))
		{
		  Map<String, String> failedNotifEntry = new HashMap<String, String>();
		  failedNotifEntry.put(FIELD_FAILURE_CODE, ERROR_BAD_REQUEST_CODE);
		  failedNotifEntry.put(FIELD_ID_NOTIF, notificationId.toExternalString());
		  failedNotifEntry.put(FIELD_REASON, ERROR_UNKNOWN_NOTIF_ID);
		  listOfFailedIds.add(failedNotifEntry); 
		}
	  }
	}
	return listOfFailedIds;
  }
  @Override
  public List<Map<String, String>> removeRecipientsGetFailures(List<Id> notificationIds, Id userId) throws PersistenceRuntimeException, PersistenceException {
	// Public form that limits the non-important lookup to the user and returns the failures.
	return removeRecipientsReturnFailures(notificationIds, userId, true);
  }
  @Override
  public void removeRecipients(List<Id> notificationIds, Id userId) throws PersistenceRuntimeException, PersistenceException {
	// Same removal without limiting the lookup to the user; failure entries are discarded.
	removeRecipientsReturnFailures(notificationIds, userId, false);
	
  }
  
  @Override
  public void hardDeleteRecipientsByNotificationIdsAndUserId(List<String> notificationIds, Id userId) throws PersistenceRuntimeException, PersistenceException
  {
    _recipientDAO.hardDeleteRecipientsByNotificationIdsAndUserId(notificationIds, userId);
  }


  @Override
  public void removeRecipientsBySourceIdAndUserId(SourceId sourceId, Id userId, Boolean isNotificationImportant)
  {
    NautilusToolbox.logInfo("Class: NotificationStoreManagerImpl, Method: removeRecipientsBySourceIdAndUserId.  Removing Recipients: for user " + PersistUtil.getSafeIdString(userId) + ", SourceId: " + sourceId);
    
    try
    {
      NotificationItem item = null;
      // A null flag means read importance from the item, and true also loads the item because its
      // id is needed for the status update; only an explicit false skips the load and hard-deletes
      // by source. A missing item is ignored.
      if(isNotificationImportant==null || isNotificationImportant)
      {
        item = _itemDAO.loadBySourceId(sourceId, false);
        isNotificationImportant = item.getImportant();
      }
  
      if(isNotificationImportant)
      {
        _recipientDAO.updateStatusByNotificationIdAndUserId(item.getId(),userId, Status.DELETED);
      }
      else
      {
        _recipientDAO.hardDeleteRecipientsBySourceIdAndUserId(sourceId, userId);
      }
    }
    
    catch(KeyNotFoundException e)
    {
      // This is okay.
    }    
  }
  @Override
  public void deltaEnrollmentBlitz(Id courseId, String uuid, Status status) throws PersistenceException
  {
    NautilusToolbox.logInfo("Class: NotificationStoreManagerImpl, Method: deltaEnrollmentBlitz.  CourseId: " + PersistUtil.getSafeIdString(courseId));
    _recipientDAO.deltaEnrollmentBlitz(courseId, uuid, status);
  }
  
  
  @Override
  public List<EwsRuleDisplay> getNotificationRuleDisplayForEnrolledCourse(Id userId, Id courseId)
  {
    // Stays null, not empty, when the course id is invalid, the user lacks the EWS view
    // entitlement, or loading fails; errors are only logged.
    List<EwsRuleDisplay> ruleDisplayList = null;
    if(courseId != null && courseId.getIsSet())
    {
      try
      { 
        if(hasEntitlementForEwsNotification(userId, courseId))
        {
          ruleDisplayList = EwsServiceFactory.getEwsService().loadRulesByCourseId(courseId, true);
        }
      }
      
      catch(Exception e)
      {
        NautilusToolbox.logError("Exception occurred while getting EWS rules for display in InternalNotificationStoreManager."
            + "getNotificationRuleDisplayForEnrolledCourse() for course id: "
                + PersistUtil.getSafeIdString(courseId) + ", userId: " + PersistUtil.getSafeIdString(userId) + ", exception: "
            + e.getMessage(), e);
      }
    }
    else
    {
      NautilusToolbox.logError("Invalid parameters passed in to get EWS rules for display " + "in InternalNotificationStoreManager.getNotificationRuleDisplayForEnrolledCourse()", null);
    }
    
    return ruleDisplayList;
  }
  
  @Override
  public boolean hasEntitlementForEwsNotification(Id userId, Id courseId)
  {
    return EwsServiceFactory.getEwsService().hasViewEntitlementForEwsNotification(userId, courseId);
  }
  
  @Override
  public Map<Id, List<EwsRuleDisplay>> getNotificationRuleDisplayForEnrolledCourses(Id userId) 
  {
    // Groups rules by course id over every course where the user holds course.ews.VIEW; the result
    // is null when there are no such courses or rules, and also on any error.
    List<EwsRuleDisplay> ewsItemsList = null;
    Map<Id, List<EwsRuleDisplay>> ewsItemsMap = null;
    
    if(userId != null)
    {
      try
      {
        Entitlement entitlement = new Entitlement("course.ews.VIEW"); 
        Set<Id> courseIds = SecurityUtil.getCourseIdsWithEntitlement(userId, entitlement);
        if(courseIds != null && courseIds.size() > 0)
        {
          ewsItemsList = EwsServiceFactory.getEwsService().getNotificationRuleDisplayByCourseIds(courseIds, true);
          if(ewsItemsList != null && ewsItemsList.size() > 0)
          {
            ewsItemsMap = new HashMap<Id, List<EwsRuleDisplay>>();
            List<EwsRuleDisplay> displayList;
            // Rules for the same course keep the order in which they were loaded within that
            // course's list.
            for(EwsRuleDisplay ewsDisplay : ewsItemsList)
            {
              displayList = ewsItemsMap.get(ewsDisplay.getCourseId());
              if(displayList == null)
              {
                displayList = new ArrayList<EwsRuleDisplay>();
                ewsItemsMap.put(ewsDisplay.getCourseId(), displayList);
              }
              
              displayList.add(ewsDisplay);
            }
          }
        }

      }
      
      catch(Exception e)
      {
        NautilusToolbox.logError("Exception occurred while getting EWS rules for display in InternalNotificationStoreManager."
            + "getNotificationRuleDisplayForEnrolledCourse() for userId: "
                + PersistUtil.getSafeIdString(userId) + ", exception: "
            + e.getMessage(), e);
      }
    }
    else
    {
      NautilusToolbox.logError("Invalid parameters passed in to get EWS rules for display "
          + "in InternalNotificationStoreManager.getNotificationRuleDisplayForEnrolledCourses()", null);
    }
    
    return ewsItemsMap;
  }
  
  
	@Override
	public Map<String, Map<String, Map<String, NotificationMethodSetting>>> getMethodsSettings(ContextType contextType,
			SettingLevel settingLevel, Id userId, Id courseId, Set<CourseMembership.Role> applicableRoles) {
	  
	  // Creates a helper instance for this call, while the settings methods below use the helper's
	  // static calls.
	  return (new NotificationSettingsHelper()).getMethodsSettings(contextType, settingLevel, userId, courseId, applicableRoles);
	}



	/**
	 * This and the settings methods after it pass straight through to NotificationSettingsHelper,
	 * with no logging or error handling added here.
	 */
	@Override
	public NotificationGeneralSetting getGeneralSetting(AdminAttribute attribute,
			GeneralSettingLevel settingLevel, Id userId, ContextType contextType) {
	  return (NotificationSettingsHelper.getGeneralSetting(attribute, settingLevel, userId, contextType));
	  
	}



	@Override
	public Map<String, NotificationGeneralSetting> getGeneralSettings(GeneralSettingLevel settingLevel, Id userId,
			ContextType contextType) {
	  
	 return(NotificationSettingsHelper.getGeneralSettings(settingLevel, userId, contextType));
	  
	}
	



	@Override
	public NotificationMethodEnabledInfo isNotificationMethodEnabledForCourseUser(String sourceType,
			String eventType, ContextType contextType, String methodType,
			Id userId, Id courseId) {
	
	  return(NotificationSettingsHelper.isNotificationMethodEnabledForCourseUser(sourceType, eventType, contextType, methodType, userId, courseId));
	  
	}



	@Override
	public void saveMethodSettings(List<NotificationMethodSetting> settings, ContextType contextType,
			SettingLevel settingLevel, Id userId, Id courseId) {
	  
	  NotificationSettingsHelper.saveMethodSettings(settings, contextType, settingLevel, userId, courseId);
	}



	@Override
	public void saveGeneralSettings(List<NotificationGeneralSetting> settings, GeneralSettingLevel settingLevel,
			Id userId, ContextType contextType) {
	  
	  NotificationSettingsHelper.saveGeneralSettings(settings, settingLevel, userId, contextType);
	  
	}




	@Override
	public void resetMethodSettings(SettingLevel settingLevel, ContextType contextType, Id userId, Id courseId) {
	  
	NotificationSettingsHelper.resetMethodSettings(settingLevel, contextType, userId, courseId);

	}



	@Override
	public void resetGeneralSettings(GeneralSettingLevel settingLevel, Id userId, ContextType contextType) {
	  
	  NotificationSettingsHelper.resetGeneralSettings(settingLevel, userId, contextType);

	}



	/**
	 * Builds the user's per-course settings for one course, or for every membership when
	 * inCourseId is invalid. The result is null when notifications are off, no membership is
	 * found, or a key is missing; other errors become NotificationException.
	 */
	@Override
	public NautilusMethodSettingComposite getMethodSettingCompositeForEnrolledCourses(Id userId, Id inCourseId) {
	  
	  NautilusMethodSettingComposite composite = null;
	  
	  try
	  {
	    if(isNotificationsEnabled())
	    {
  	    CourseMembershipDbLoader courseMemberShipLoader = CourseMembershipDbLoader.Default.getInstance();
  	    List<CourseMembership> members = null;
  	    
  	    if(!Id.isValid(inCourseId))
  	    {
    	    members = courseMemberShipLoader.loadByUserId(userId, null, false, true);
  	    }
  	    
  	    else
  	    {
  	      CourseMembership member = courseMemberShipLoader.loadByCourseAndUserId(inCourseId, userId, null, false, true);
  	      
  	      // No membership in the requested course leaves members null, so the method returns null.
  	      if(member != null)
  	      {
  	        members = new ArrayList<CourseMembership>( );
  	        members.add(member);
  	      }
  	    }

  	    if(members != null && members.size() > 0)
  	    {
  	      composite = new NautilusMethodSettingComposite();
  	      ContextType contextType;
  	      
  	      for(CourseMembership member : members)
  	      {
  	        Id courseId = member.getCourseId();
  	        Course course;
  	        
  	        try
  	        {
  	          // A membership whose course no longer loads is skipped rather than failing the whole
  	          // composite.
  	          course = CourseDbLoader.Default.getInstance().loadById(courseId);
  	        }
  	        
  	        catch(KeyNotFoundException e)
  	        {
  	          course = null;
  	        }

  	        if(course != null)
  	        {
            contextType = course.getServiceLevelType() == Course.ServiceLevel.COMMUNITY ? ContextType.ORG : ContextType.COURSE;
    	      Map<String, Map<String, Map<String, NotificationMethodSetting>>> courseSettings = 
              getMethodsSettings(contextType, SettingLevel.USER_CONTEXT_SPECIFIC, userId, courseId, null);
    	      // Empty setting maps are not added, so the composite only lists courses that
    	      // actually have settings.
    	      if(courseSettings != null && courseSettings.size() > 0)
    	      {
    	        composite.addCourseMethodSettings(courseId, courseSettings);
    	      }
  	        }
  	      }      
  	    }
	    }
	    
	  }
	  
	  catch(KeyNotFoundException e)
	  {
	    composite = null;
	  }
	  
	  catch(Exception e)
	  {
	    NautilusToolbox.logError("Error occurred while processing getMethodSettingCompositeForEnrolledCourses in InternalNotificationStoreManager", e);
	    throw new NotificationException(e);
	  }
	  
	  return composite;
	  
	}



  @Override
  public boolean isNotificationsEnabled()
  {
    return NotificationSettingsHelper.isNotificationsEnabled();
  }
  
	
	
	@Override
	public Set<Id> getCourseIdsWithCustomMethodSettings(Id userId) {
	  
	 return(NotificationSettingsHelper.getCourseIdsWithCustomMethodSettings(userId));
	  
	}

  /**
   * Receivers are required, since their groups are read before the item null check. Receiver rows
   * outside the given groups are hard-deleted, then group members without a row are added as
   * UNPROCESSED receivers, and failures are only warnings.
   */
  private void replaceRecipients(NotificationItemComposite composite)
  {
    NautilusToolbox.logInfo("Class: NotificationStoreManagerImpl, Method: replaceRecipients.  Changing recipients by notification item composite: " + composite);

    // Update receivers
    NotificationItem notificationItem = composite.getNotificationItem();
    Set<Id> recieverGroupIds = composite.getReceivers().getGroups(); 

    if(notificationItem != null)
    {
      Id notificationId = notificationItem.getId();
      Id courseId = notificationItem.getCourseId();
      try
      {
        // Hard delete all recipients other than the provided group recipients
        _recipientDAO.hardDeleteRecipientsByNotificationIdAndGroups(notificationId, courseId, recieverGroupIds, Type.RECEIVER);

        // Add group recipients for existing group which are not part of recipient list
        _recipientDAO.updateRecipientsByNotificationIdAndGroupIds(notificationItem, recieverGroupIds, 
            NotificationItemRecipient.Status.UNPROCESSED, Type.RECEIVER);
      }

      catch(Exception e)
      {
        NautilusToolbox.logWarning("Failed to update recipients for notification item with Id=" + PersistUtil.getSafeIdString(notificationItem.getId()) + ": ", e);
      }
    }
  } 
  
  @Override
  public void removeRecipientsByParentIdSourceTypeAndUserId(String parentId, String sourceType, Id userId,  boolean isNotificationImportant)
  {
    NautilusToolbox.logInfo("Class: NotificationStoreManagerImpl, Method: removeRecipientsByParentIdSourceTypeAndUserId.  Removing Recipients: for user " + PersistUtil.getSafeIdString(userId) + ", parentId: " + parentId + ", sourceType: " + sourceType);
    
    // The caller decides importance and nothing is loaded here: important items keep the rows,
    // marked DELETED, and others have them hard-deleted.
    if(isNotificationImportant)
    {
      _recipientDAO.updateStatusByParentIdSourceTypeAndUserId(parentId, sourceType, userId, NotificationItemRecipient.Status.DELETED);
    }
    else
    {
      _recipientDAO.hardDeleteRecipientsByParentIdSourceTypeAndUserId(parentId, sourceType, userId);
    }
  }
}
