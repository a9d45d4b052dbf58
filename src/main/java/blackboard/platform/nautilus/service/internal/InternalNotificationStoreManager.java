package blackboard.platform.nautilus.service.internal;

import blackboard.data.course.CourseMembership;
import blackboard.db.Transaction;
import blackboard.ls.ews.EwsRuleDisplay;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.nautilus.DiscoverableItem;
import blackboard.platform.nautilus.NotificationException;
import blackboard.platform.nautilus.SourceId;
import blackboard.platform.nautilus.internal.ExtendedNotificationItem;
import blackboard.platform.nautilus.internal.NautilusEventType;
import blackboard.platform.nautilus.internal.NautilusMethodSettingComposite;
import blackboard.platform.nautilus.internal.NotificationBatch;
import blackboard.platform.nautilus.internal.NotificationDigestBatch;
import blackboard.platform.nautilus.internal.NotificationGeneralSetting;
import blackboard.platform.nautilus.internal.NotificationItem;
import blackboard.platform.nautilus.internal.NotificationItemComposite;
import blackboard.platform.nautilus.internal.NotificationItemRecipient;
import blackboard.platform.nautilus.internal.NotificationItemRecipient.Status;
import blackboard.platform.nautilus.internal.NotificationItemRecipient.Type;
import blackboard.platform.nautilus.internal.NotificationMethodSetting;
import blackboard.platform.nautilus.service.NotificationActors;
import blackboard.platform.nautilus.service.NotificationStoreManager;
import blackboard.platform.nautilus.service.UserNotificationsParcel;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Interface for the internal NotificationStoreManager
 */
public interface InternalNotificationStoreManager extends NotificationStoreManager
{
  /**
   * Permanently saves a notification instance into the notifications data store.
   * 
   * @param item instance to save
   */
  @Transaction
  public void addNotification(NotificationItemComposite item);

  /**
   * Each user in the collection will be added as a recipient of the notification with the specified
   * Id. Note we do not validate that the notification or the users actually exist - that is not the
   * responsibility of this method.
   *
   * @deprecated populating the data pending fields is now mandatory when creating notifications and recipients
   * use {@link blackboard.platform.nautilus.service.internal.InternalNotificationStoreManager#addRecipientsAndSenders(NotificationItemComposite composite)}
   * @param notificationId Id of notification
   * @param userIds Ids of users to add as recipients
   * @param status The status to set for all new recipients created
   * @param notificationType Notification type {@link blackboard.platform.nautilus.internal.NotificationItemRecipient.Type}
   */
  @Transaction
  @Deprecated
  public void addNotificationRecipients(Id notificationId, Set<Id> userIds, Status status, Type notificationType);

  /**
   * Physically removes an existing notification and all associated recipients from the data store.
   * If you want to simply reset the status of a notification at the recipient level, you should
   * look at using the updateStatus method instead.
   * 
   * @param notificationId Id of the notification to delete
   */
  public void removeNotification(Id notificationId);

  /**
   * Retrieves an existing notification.
   * 
   * @param notificationId Id of notification to retrieve
   * @return A notification
   */
  public NotificationItem getNotification(Id notificationId);

  /**
   * Retrieves an existing notification using its source association and an indicator showing
   * whether to include deleted notifications in the result or not.
   * 
   * @param sourceId source association of the notification
   * @param includeHidden True if deleted notifications should be included, otherwise false
   * @return A notification
   */
  public NotificationItem getNotification(SourceId sourceId, boolean includeHidden);

  /**
   * Retrieves all available notifications, regardless of type or association.
   * 
   * @return A list of notifications
   */
  public List<NotificationItem> getAllNotifications();

  /**
   * Convenience method for getting the notifications for a user page.
   * 
   * @param courseId Id of course
   * @param userId Id of user
   * @param includeRead should include read notifications
   * @return notifications
   */
  public UserNotificationsParcel getUserNotifications(final Id userId, final Id courseId,
      final Id contextId, final List<NautilusEventType> misBlitzedEvent, boolean includeRead, boolean includeDeleted);
  
  /**
   * Convenience method for getting the notifications for a user page.
   * 
   * @param courseId Id of course
   * @param userId Id of user
   * @param includeRead should include read notifications
   * @return notifications
   */
  public UserNotificationsParcel getUserNotifications(final Id userId, final Id courseId,
      final Id contextId, final List<NautilusEventType> misBlitzedEvent, boolean includeRead, boolean includeDeleted, boolean includeExpired);

  /**
   * Retrieves an existing notification recipient.
   * 
   * @param recipientId Id of notification recipient to retrieve
   * @return A notification recipient
   */
  public NotificationItemRecipient getNotificationRecipient(Id recipientId);

  /**
   * Retrieves a list of NotificationItemRecipient instances corresponding to all recipients for the
   * specified Notification Id.
   * 
   * @param notificationId Id of the notification to find recipients for
   * @return List of NotificationItemRecipient instances
   */
  public List<NotificationItemRecipient> getNotificationRecipients(Id notificationId);
  
  /**
   * Retrieves a list of NotificationItemRecipient instances corresponding to all recipients for the
   * specified Notification Id and the recipient's type.
   * 
   * @param notificationId Id of the notification to find recipients for
   * @param recipientType recipient type
   * @return List of NotificationItemRecipient instances
   */
  public List<NotificationItemRecipient> getNotificationRecipients(Id notificationId, Type recipientType);

  /**
   * Retrieves a list of NotificationItemRecipient instances corresponding to all recipients for the
   * specified Notification Ids.
   * 
   * @param arrNotificationId Id array of the notifications to find recipients for
   * @param recipientType recipient type
   * @return List of NotificationItemRecipient instances
   */
  public List<NotificationItemRecipient> getNotificationRecipients(Id[] arrNotificationId, Type recipientType);

  /**
   * Change the notification status of a single notification to the supplied status.
   */
  public void changeNotificationStatus(Id notificationId, Id userId, Status status);
  
  /**
   * Retrieves notification Batch for input notification.
   * 
   * @param notification notification to retrieve a batch for
   * @return notification batch for notification
   */
  public NotificationBatch getNotificationBatch(NotificationItem notification);
  
  /**
   * Retrieves all notification digest batches up to the current timestamp.
   * @return notification digest batches
   */
  public NotificationDigestBatch getNotificationDigestBatch();
  
  /**
   * Retrieves all notification digest batches up to the current timestamp.
   * @param batchId The id of the notification batch
   * @return notification digest batches
   */
  public NotificationDigestBatch getNotificationDigestBatchForBlitz(String batchId);
  
  /**
   * Removes all stale notification recipients.
   */  
  public void removeStaleNotificationRecipients();
    
  @Transaction
  void performDueNotificationHousekeeping();

  /**
   * Updates the status of a notification, more specifically, the status for a recipient of a
   * notification.
   * @param notificationId The id of the notification
   * @param recipientIds The ids of users to add as recipients
   * @param status The status to set for all new recipients created
   * @param forceChangeStatus If the recipient status is NOT_SET and the new status is not we will not change the status
   * @throws PersistenceException
   * @throws PersistenceRuntimeException
   */
  @Transaction
  void updateStatus(Id notificationId, Set<Id> recipientIds, Status status, boolean forceChangeStatus) throws PersistenceRuntimeException, PersistenceException;

  /**
   * Updates the status of a notification, more specifically, the status for a recipient of a
   * notification.
   * @param notificationIds The ids of the notifications
   * @param recipientId The id of the user of the notification
   * @param status The status to set for all new recipients created
   * @param forceChangeStatus If the recipient status is NOT_SET and the new status is not we will not change the status
   * @throws PersistenceException
   * @throws PersistenceRuntimeException
   */
  @Transaction
  void updateStatus(Set<Id> notificationIds, Id recipientId, Status status, boolean forceChangeStatus) throws PersistenceRuntimeException, PersistenceException;

  /**
   * Updates the status of a notification, more specifically, the status for a recipient of a
   * notification.
   * @param recipientId Id of the recipient
   * @param status The status to set for all new recipients created
   * @param forceChangeStatus If the recipient status is NOT_SET and the new status is not we will not change the status
   */
  @Transaction
  void updateStatus(Id recipientId, Status status, boolean forceChangeStatus);

  /**
   * Updates all notifications based on the following criteria:
   * 1. If the status is being reset to NOT_SET, that will apply to any notification regardless of current status
   * 2. If the status is not being reset to NOT_SET then the changes will only apply to notifications which
   * have a current status of NOT_SET
   * @param userId The id of the user whose notification recipients need updating
   * @param status The new status to apply
   * @param resetSeen true to reset the seen field for all rows; false to leave seen field untouched
   * @param resetDeleted  true to reset the deleted field for all rows; false to leave deleted field untouched
   */
  @Transaction
  void resetRecipientStatuses(Id userId, Status status, boolean resetSeen, boolean resetDeleted);

  /**
   * Hard deletes all notifications for the specified SourceId, optionally including the recipient
   * records as well.
   * 
   * @param sourceId Id of the object to delete notifications for
   * @param hardDeleteRecipients If true recipient records will also be deleted
   */
  public void removeNotification(SourceId sourceId, boolean hardDeleteRecipients);

  /**
   * Remove all notifications, and its' recipients, for the given sourceType and eventType.
   * 
   * @param sourceType Source to delete notifications for
   * @param eventType Event type to delete notifications for
   */
  public void removeAllNotifications(String sourceType, String eventType);
  
  /**
   * Removes recipients only for the users listed in removeUserIds, among the notifications tied to
   * sourceId. Other recipients of the same source are left as they are.
   */
  @Transaction
  public void hardDeleteRecipients(final SourceId sourceId, final Set<Id> removeUserIds);
  
  /**
   * Scoped by a group and by a collection of membership ids together, and marked to run as one
   * transaction.
   */
  @Transaction
  public void hardDeleteRecipientsByGroupAndMembership(final Id groupId, final Collection<Id> membershipIds);

  public void hardDeleteCourseRecipient(final Id courseId, final Id userId);

  /**
   * @param actors the set of user ids to add as actors for this notification item
   * @param actorsStatus the status to use for all of the actors being added
   * @param item the notification item composite to add the actors to
   * @param type Notification type {@link blackboard.platform.nautilus.internal.NotificationItemRecipient.Type}
   * @param senderName Name of the sender. Pass in null to not store a name. This is used only with AnnonymousActors.
   */
  public void addActors(NotificationActors actors, Status actorsStatus, NotificationItem item, Type type, String senderName)
    throws PersistenceRuntimeException;
  
  /**
   * Create a notification recipient for any notifications that are not NOT_SET for the newly
   * enrolled student.
   * 
   * @param ctmb
   */
  public void addRecipientsForNewEnrollment(final CourseMembership ctmb);

  /**
   * This is the group counterpart of
   * addRecipientsForNewEnrollment and takes the new members' ids in bulk.
   */
  public void addRecipientsForNewGroupEnrollment(final Id groupId, final Collection<Id> newMembersId);
  
  /**
   * Counterpart of addRecipientsForNewEnrollment, for a membership that already exists and has
   * been changed.
   */
  public void updateRecipientsForModifiedEnrollment(final CourseMembership ctmb);
  
  /**
   * Update the notification course content updated time, and content
   * 
   * @param notification
   */
  public void updateNotification(NotificationItem notification);
  
  /**
   * Selection is by the data-pending indicator that updateDataPendingInd sets. Only notifications
   * whose pending state counts as expired are returned.
   */
  public List<NotificationItem> getNotificationByExpiredDataPendingInd();
  
  /**
   * Change the course content notification's parent id, and source id, source primary key
   * Typically used when a content is renamed.
   * 
   * Leave the title intact because in a rename that is how the end user will identify the content
   * 
   * @param oldBbId
   * @param newBbId
   * @param newBbCmId
   */
  @Transaction
  public void updateCourseContentId(final Id courseId, final Id oldBbId, final String newBbId, final String newBbCmId, final String title);
  
  /**
   * Remove a notification by parent id and only if it is an annouceement, discussion, or new, updated, deleted content item
   * @param parentId
   * @param types
   */
  @Transaction
  public void removeByParentAndSourceType(final String parentId, final String types);
  
  /**
   * Set-based overload of removeByParentAndSourceType. Unlike the String version, it declares
   * PersistenceException.
   */
  @Transaction
  public void removeByParentAndSourceType(final Set<Id> parentIds, final String types) throws PersistenceException;
  
  /**
   * Remove by the legacy content id, and source id.
   * 
   * @param parentId
   * @param ids
   */
  @Transaction
  public void removeByParentPk1AndSourcePk1(final String parentId, final String ids);
  
  /**
   * Remove by bbAnnouncement type or bbDiscussion type
   * @param sourceIds
   */ 
  @Transaction
  public void removeBySourceAndSourceType(final Set<Id> sourceIds, final String types) throws PersistenceException;

  /**
   * The third parameter supplies the OwnerId filter in the method name. It
   * narrows the removal to that owner.
   */
  @Transaction
  public void removeBySourcePk1AndSourceTypeAndOwnerId(final String sourcePk1, final String types, Id ownerId);
    
  /**
   * The narrowest of the parent-based removals: parent id, source types and event type all take
   * part in the match.
   */
  @Transaction
  public void removeByParentAndSourceTypeAndEventType(final String parentId, final String types, final String eventType);
  
  /**
   * Same as removeBySourcePk1AndSourceTypeAndOwnerId, but without the owner filter.
   */
  @Transaction
  public void removeBySourcePk1AndSourceType(final String sourcePk1, final String types);

  public void removeRecipient(Id recipientId);
  
  @Transaction
  public void updateTitleByContentId(final String title, final Id contentId);

  /**
   * Add the recipients and senders for this notification and their associated related persisted data.
   * Does not execute if the composite does not contain a recipient and sender.
   *
   * MUST marked as Transactional else it has a race-condition with the persisting of related data which
   * can cause data to be in a corrupted state.
   *
   * @param composite
   */
  @Transaction
  public void addRecipientsAndSenders(NotificationItemComposite composite)
    throws PersistenceException;

  /**
   * Delete user-overriden notification recipients for supplied notification composite.
   *
   * User-overriden notification recipients are those recipients for which the identification (Id, Category, ExternalPk1,
   * ExternalPk2, ExternalPk3) doesn't match with the respective composite's parent properties, there can be extra
   * aspects too but the ones listed before should be present.
   *
   * @param notificationId notification's id
   * @throws PersistenceRuntimeException as the underlying persist call is throwing it
   * @throws PersistenceException as the underlying persist call is throwing it
   */
  @Transaction
  public void deleteOverridenRecipients(Id notificationId, DiscoverableItem.RecipientDeletionPolicy policy)
    throws PersistenceRuntimeException, PersistenceException;

  /**
   * Updates the data pending based on notification id
   * @param notificationId
   * @param isPending
   */
  @Transaction
  public void updateDataPendingInd(Id notificationId, boolean isPending);

  /**
   * Removes all actors of the specified type for the supplied notification item.
   *
   * @param item The supplied notification item
   * @param actors The actors to remove
   * @param actorsType Which actors type to filter on
   */
  @Transaction
  public void hardDeleteActors(NotificationItem item, NotificationActors actors, Type actorsType);

  /**
   * Delete specifically specified recipients.
   *
   * If recipientIds is null, delete all recipients for the specified userId.
   *
   * @param sourceId
   * @param recipientIds optional recipient id objects
   * @param userIds user ids
   * @param policy deletion policy
   */
  @Transaction
  public void deleteOverridenRecipients(final SourceId sourceId, final Set<Id> recipientIds,
                                        final Set<Id> userIds,
                                        final DiscoverableItem.RecipientDeletionPolicy policy)
    throws PersistenceException;

  /**
   * Add pending data (recipients, senders) to the specified notification.
   *
   * @param composite
   *          notification composite, which tells which notification to add data into.
   */
  @Transaction
  public void addPendingData(NotificationItemComposite composite);
  
  /**
   * Add pending data (recipients, senders) to the specified notification.
   * 
   * @param composite
   *          notification composite, which tells which notification to add data into.
   * @param isUpdate true for updates, false for saving a new record.
   */
  @Transaction
  public void addPendingData(NotificationItemComposite composite, boolean isUpdate);

  /**
   * Loads, for one course, a map of string-keyed maps ending in SourceId values. The return type
   * is the only shape contract given here.
   */
  public Map<String, Map<String, SourceId>> loadSourceIdsForFirstLevelNotificationsByCourseId(Id courseId)
      throws PersistenceRuntimeException;

  /**
   * Remove recipients using recipient ids and user id tuples
   * 
   * @param  recipientIds  list of recipientIds
   * @param  userId        userId for all recipientIds
   * @throws PersistenceRuntimeException
   */
  @Transaction
  public void removeRecipients(List<Id> recipientIds, Id userId) throws PersistenceRuntimeException, PersistenceException;
  
  /**
   * Takes the same inputs as removeRecipients, but returns a list of string maps instead of void,
   * so callers can see which removals failed.
   */
  @Transaction
  public List<Map<String, String>> removeRecipientsGetFailures(List<Id> recipientIds, Id userId) throws PersistenceRuntimeException, PersistenceException;

  /**
   * Remove user recipients from a notification
   * 
   * @param  sourceId        source id of the notification
   * @param  userId          user id
   * @param  hardDeleteFlag  true=hard delete ; false=soft delete
   */
  @Transaction
  public void removeRecipientsBySourceIdAndUserId(SourceId sourceId, Id userId, Boolean hardDeleteFlag);

  /**
   * Remove the user's recipients of notifications with the given parent id and source type
   * @param parentId
   * @param sourceType
   * @param userId
   * @param hardDeleteFlag true=hard delete ; false=soft delete
   */
  @Transaction
  public void removeRecipientsByParentIdSourceTypeAndUserId(String parentId, String sourceType, Id userId, boolean hardDeleteFlag);
  
  /**
   * Delta process enrollment changes of course at a specified time interval
   * 
   * @param courseId
   * @throws PersistenceException
   */
  @Transaction
  public void deltaEnrollmentBlitz(Id courseId, String blitzId, Status recipientStatus) throws PersistenceException;

  /**
   * Retrieves the most recent notifications for a course that a user has been enrolled that match the settings provided
   * @param userId id of the user we're retrieving the notifications for
   * @param courseId id of the course
   * @return returns a list of rule displays that match those settings
   */
  public List<EwsRuleDisplay> getNotificationRuleDisplayForEnrolledCourse(Id userId, Id courseId);


  /**
   * Retrieves the most recent notifications for all user's courses
   * @param userId id of the user we're retrieving the notifications for
   * @return returns a list of notification item that matches the setting for each course
   */
  public Map<Id, List<EwsRuleDisplay>> getNotificationRuleDisplayForEnrolledCourses(Id userId);

  /**
   * Retrieves the method settings for the composites passed in
   * @param contextType context type of the settings
   * @param settingLevel the level of the settings
   * @param userId id of the user we want to find the settings for
   * @param courseId id of the course we want to find the settings for
   * @param userGroupRoles course roles of the user
   * @return the latest method settings
   */
  public Map<String, Map<String, Map<String, NotificationMethodSetting>>> getMethodsSettings(NotificationMethodSetting.ContextType contextType,
                                                                                             NotificationMethodSetting.SettingLevel settingLevel,
                                                                                             Id userId, Id courseId, Set<CourseMembership.Role> userGroupRoles);

  /**
   * Retrieve the latest general setting composite for a given context type and id
   * @param contextType context type of the setting
   * @param userId id of the user in which we want the general setting of
   * @return the latest general setting composite
   */
  public NotificationGeneralSetting getGeneralSetting(NotificationGeneralSetting.AdminAttribute adminAttribute, NotificationGeneralSetting.GeneralSettingLevel settingLevel, Id userId, NotificationMethodSetting.ContextType contextType);

  /**
   * Plural form of getGeneralSetting. It takes no admin attribute and returns the settings for the
   * level, user and context keyed by string.
   */
  public Map<String, NotificationGeneralSetting> getGeneralSettings(NotificationGeneralSetting.GeneralSettingLevel settingLevel, Id userId, NotificationMethodSetting.ContextType contextType);

  /**
   * Returns true if the notification setting is disabled from the admin panel
   * @param sourceId
   * @param userId
   * @return true if disabled by the admin
   * @throws NotificationException
   */
  public boolean isAdminMethodDisabled(SourceId sourceId, Id userId) throws NotificationException;

  /**
   * Save the list of the notification's method setting into the database
   * 
   * @param methodSettings a list of all notification's method setting to be saved.
   *                       Setting that are new will be created.
   *                       Setting that are recycle will replace the existing one for the same notification id
   * @param contextType context type of the settings
   * @param settingLevel level in which the course and system or user and system setting belong to
   * @param userId
   * @param courseId
   */
  @Transaction
  public void saveMethodSettings(List<NotificationMethodSetting> methodSettings, NotificationMethodSetting.ContextType contextType, NotificationMethodSetting.SettingLevel settingLevel, Id userId, Id courseId);
  
  /**
   * Saves the general settings
   * @param generalSettings
   * @param contextType
   * @param settingLevel
   * @param contextId
   */
  @Transaction
  public void saveGeneralSettings(List<NotificationGeneralSetting> generalSettings, NotificationGeneralSetting.GeneralSettingLevel settingLevel, Id contextId, NotificationMethodSetting.ContextType contextType);
  
  /**
   * Returns true if the user has the push notification entitlement that allows them to use notifications as an EWS.
   * @param userId
   * @param courseId
   * @return true if the user has the entitlement
   */
  boolean hasEntitlementForEwsNotification(Id userId, Id courseId);

  /**
   * Checks whether the following notification method is enabled for the user in the course
   * @param sourceType id used when checking if the method is disabled for the user in the course or system level
   * @param eventType id used when checking if the method is disabled for the user in the course or system level
   * @param contextType id used to determine the source Id (either user or course source type)
   * @param method the method that is associated with the source id (if it have been saved by an admin or a course manage)
   * @param contextId id used to determine the source Id (either user or course source type)
   * @param courseId id used to override the course id if user setting is turned off
   * @return NotificationMethodEnabledInfo instance with enabled boolean and the EmailSettingValue
   */
  public NotificationMethodEnabledInfo isNotificationMethodEnabledForCourseUser(final String sourceType,
                                                                                final String eventType,
                                                                                NotificationMethodSetting.ContextType contextType,
                                                                                String method, Id contextId, Id courseId);

  /**
   * Resets the User Settings for the specified userId
   * @param userId  User ID whose settings you want to reset
   */
  @Transaction
  public void resetMethodSettings(NotificationMethodSetting.SettingLevel level, NotificationMethodSetting.ContextType contextType, Id userId, Id courseId);

  /**
   * Mirrors resetMethodSettings for general settings. It takes no course id.
   */
  @Transaction
  public void resetGeneralSettings(NotificationGeneralSetting.GeneralSettingLevel level, Id userId, NotificationMethodSetting.ContextType contextType);

  /**
   * Remote Notifications: clears the UUID associated with the given vendor
   * @param vendorIdentifier vendor that uuid is associated with
   * @throws PersistenceException
   */
  @Transaction
  public void clearUUID (String vendorIdentifier) throws PersistenceException;

  /**
   * Returns a NautilusMethodSettingComposite that represents
   *  - Admin level Override Settings
   *  - User's default system level settings
   *  - User's course scope settings
   * @param userId User whose course scope settings we are retrieving
   * @param courseId the id of the course to get the settings composite for
   * @return A NautilusMethodSettingComposite that represents the user's default system level settings and course scope settings
   */
  public NautilusMethodSettingComposite getMethodSettingCompositeForEnrolledCourses(Id userId, Id courseId);
  
  /**
   * Retrieves whether notifications are turned on for an institution at an admin level
   * @return true if notifications are enabled
   */
  public boolean isNotificationsEnabled();

  /**
   * Retrieve the course Ids where the user have custom method settings for. Excluding default course settings
   * @param userId user id that is used in the method settings source id
   * @return list of course ids
   */
  public Set<Id> getCourseIdsWithCustomMethodSettings(Id userId);

  /**
   * Hard deletes the recipients of the given notifications for the given user.
   * 
   * @param notificationIds ids of the notifications
   * @param userId id of the user
   * @throws PersistenceException
   */
  @Transaction
  public void hardDeleteRecipientsByNotificationIdsAndUserId(List<String> notificationIds, Id userId) throws PersistenceRuntimeException, PersistenceException;
  
  /**
   * Gets notifications for a given user in a course
   * 
   * @param userId Id of the recipient of notification
   * @param courseId Id of the course
   * @param contextId optional selected course ID
   * @param includeRead should include read notifications
   */
  @Deprecated
  public List<ExtendedNotificationItem> getNotificationsForUser(Id userId, Id courseId, Id contextId, boolean includeRead);
  
  /**
   * Gets only notification ids for notifications for a given user in a course and mapped to the specified event types
   * 
   * @param userId Id of the course recipient of notification
   * @param courseId Id of the source the notification is associated with
   * @param contextId optional selected course ID
   * @param eventTypes the event types to filter on
   * @param includeRead should include read notifications
   * @return List of notifications
   */
  @Deprecated
  public List<ExtendedNotificationItem> getNotificationsForUserAndEvents(Id userId, Id courseId, Id contextId, List<NautilusEventType> eventTypes, boolean includeRead);
  
  /**
   * Holds whether a notification method is enabled for a user in a specific course and the
   * EmailSettingValue of the Email Notification method.
   */
  public static class NotificationMethodEnabledInfo
  {
    /**
     * Public, mutable fields with no synchronization. Share an instance across threads only if
     * nothing writes to it.
     */
    public boolean enabled;
    public NotificationGeneralSetting.EmailSettingValue emailSettingValue;

    /**
     * There are no null checks, so emailSettingValue is stored exactly as given, including null.
     */
    public NotificationMethodEnabledInfo(boolean enabled, NotificationGeneralSetting.EmailSettingValue emailSettingValue)
    {
      this.enabled = enabled;
      this.emailSettingValue = emailSettingValue;
    }
  }

}
