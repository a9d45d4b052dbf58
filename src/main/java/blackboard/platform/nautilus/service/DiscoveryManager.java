package blackboard.platform.nautilus.service;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.platform.gradebook2.ScoreProviderTool;
import blackboard.platform.nautilus.AvailableItem;
import blackboard.platform.nautilus.DiscoverableItem;
import blackboard.platform.nautilus.SchedulableItem;
import blackboard.platform.nautilus.SimpleNotificationItem;
import blackboard.platform.nautilus.SourceId;
import blackboard.platform.nautilus.internal.ExtendedNotificationItem;
import blackboard.platform.nautilus.internal.NotificationItem;

import java.util.List;
import java.util.Set;

/**
 * Manages the notification items and their recipients, keyed by SourceId or by parent and source
 * type.
 */
public interface DiscoveryManager
{

  /**
   * Adds a scheduled notification.
   * 
   * @param itemToAdd The item to notify about
   * @param senders The actors the item comes from (may be null)
   * @param receivers The actors to send the item to
   * @param policy How recipients should be deleted
   */
  public void addScheduledNotification(SchedulableItem itemToAdd, NotificationActors senders,
      NotificationActors receivers, DiscoverableItem.RecipientDeletionPolicy policy);

  /**
   * Adds an available notification.
   * 
   * @param itemToAdd The item to notify about
   * @param senders The actors the item comes from (may be null)
   * @param receivers The actors to send the item to
   * @param policy How recipients should be deleted
   */
  public void addAvailableNotification(AvailableItem itemToAdd, NotificationActors senders,
      NotificationActors receivers, DiscoverableItem.RecipientDeletionPolicy policy);

  /**
   * Removes the item identified by the given SourceId.
   * @param sourcePk SourceId of the item to remove
   */
  public void removeItem(SourceId sourcePk);
  
  /**
   * Removes the item identified by the given SourceId.
   * @param sourcePk SourceId of the item to remove
   * @param isSourcePk2 Whether the SourceId has a sourcePk2
   */
  public void removeItem(SourceId sourcePk, boolean isSourcePk2);

  /**
   * Updates the recipients of the item identified by the given SourceId.
   * @param sourcePk SourceId of the item to update
   * @param recipientsToAdd Recipients to send the item to
   * @param recipientsToDelete Recipients who should not get it
   * @param deletionPolicy How recipients should be deleted
   */
  public void updateRecipients(SourceId sourcePk, NotificationActors recipientsToAdd, NotificationActors recipientsToDelete,
      DiscoverableItem.RecipientDeletionPolicy deletionPolicy);

	/**
	 * Updates the recipients of the item identified by the given SourceId.
	 * @param sourcePk - SourceId of the item to update
	 * @param updatedRecipients - Recipients to update
	 * @param addedRecipients - Recipients to add
	 * @param deletionPolicy - How recipients should be deleted
	 * @param roleDeleteFlag - The RoleModifyPolicy defining which types of removed roles to delete.
	 * @see blackboard.platform.nautilus.DiscoverableItem.RecipientDeletionPolicy
	 * @see blackboard.platform.nautilus.DiscoverableItem.RoleModifyPolicy
	 */
	public void updateRecipients(SourceId sourcePk, NotificationActors updatedRecipients, NotificationActors addedRecipients,
	    DiscoverableItem.RecipientDeletionPolicy deletionPolicy, DiscoverableItem.RoleModifyPolicy roleDeleteFlag);

  /**
   * Removes all notifications with the given parent item and source type.
   *
   * @param parentItem The parent item of the notifications to delete
   * @param deleteItemSourceType The source type of the notifications to delete
   */
  public void removeAllNotifications(String parentItem, String deleteItemSourceType);

  /**
   * Gets the notification for the given SourceId.
   * @param sourceId_s SourceId of the notification
   * @return The matching DiscoverableItem
   */
  public DiscoverableItem getNotification(SourceId sourceId_s);

  /**
   * Updates a scheduled notification.
   *
   * @param item The item to update
   * @param addedRecipients - Recipients to add
   * @param removedRecipients - Recipients to remove
   * @param policy - How recipients should be deleted
   * @param releaseAlreadyRan Whether the release has already run
   * @param updateOnlyRecipients Whether only the recipients should be updated
   * @throws KeyNotFoundException
   */
  public void updateScheduledNotification(SchedulableItem item, NotificationActors addedRecipients, NotificationActors removedRecipients,
      DiscoverableItem.RecipientDeletionPolicy policy, boolean releaseAlreadyRan, boolean updateOnlyRecipients )
      throws KeyNotFoundException;
	
	/**
	 * Updates a scheduled notification.
	 *
	 * @param item The item to update
	 * @param addedRecipients - Recipients to add
	 * @param removedRecipients - Recipients to remove
	 * @param policy - How recipients should be deleted
	 * @param releaseAlreadyRan Whether the release has already run
	 * @param updateOnlyRecipients Whether only the recipients should be updated
	 * @param roleDeleteFlag - The RoleModifyPolicy defining which types of removed roles to delete.
	 * @see DiscoverableItem.RecipientDeletionPolicy
	 * @see DiscoverableItem.RoleModifyPolicy
	 * @throws KeyNotFoundException
	 */
	public void updateScheduledNotification(SchedulableItem item, NotificationActors addedRecipients, NotificationActors removedRecipients,
	    DiscoverableItem.RecipientDeletionPolicy policy, boolean releaseAlreadyRan, boolean updateOnlyRecipients,
	    DiscoverableItem.RoleModifyPolicy roleDeleteFlag) throws KeyNotFoundException;


   /**
   * Updates an available notification.
   *
   * @param item
   *  The item to update
   * @param addedRecipients
   *  Recipients to add
   * @param removedRecipients
   *  Recipients to remove
   * @param policy
   *  How recipients should be deleted
   * @param releaseAlreadyRan
   *  Whether the release has already run
   * @param updateOnlyRecipients
   *  Whether only the recipients should be updated
   * @throws KeyNotFoundException
   */
  @Deprecated
  public void updateAvailableNotification( AvailableItem item,
                                           NotificationActors addedRecipients,
                                           NotificationActors removedRecipients,
                                           DiscoverableItem.RecipientDeletionPolicy policy,
                                           boolean releaseAlreadyRan,
                                           boolean updateOnlyRecipients
                                         )
  throws KeyNotFoundException;

  /**
   * Hard deletes the given recipients from the item identified by the SourceId.
   * @param sourceId SourceId of the item
   * @param recipientIds Ids of the recipients to delete
   */
  public void hardDeleteRecipients(SourceId sourceId, Set<Id> recipientIds);
  
  /**
   * Updates the course content id of notifications.
   */
  public void updateCourseContentId(Id newID, Id oldId, String PK1, String oldPK2, String newPK2);
  
  /**
   * Updates a notification when its source has been updated.
   * 
   * @param oldItem - The item being updated.
   * @param newItem - oldItem's new value.
   * @param item - The gradable item info bound to the item.
   * @return true if a change was made, otherwise false
   */
  public boolean updateNotificationBySourceTool( SimpleNotificationItem oldItem, SimpleNotificationItem newItem,
                                                 ScoreProviderTool.GradableItemInfo item );	

	/**
	 * Marks a recipient status for a notification as added, or reset.
	 *
	 * @param item - The item to notify about
	 * @param addedRecipients - Recipients to send the item to
	 * @param removedRecipients - Recipients who should not get it
	 * @param policy - How recipients should be deleted
	 */
	public void addOrResetRecipientStatus(DiscoverableItem item, NotificationActors addedRecipients, NotificationActors removedRecipients,
																				DiscoverableItem.RecipientDeletionPolicy policy);

  /**
   * Removes notifications by parent and source type.
   */
  public void removeByParentAndSourceType(Id nautilusRole, String sourceType);

  /**
   * Removes notifications by parentPk1 and sourcePk1.
   */
  public void removeByParentPk1AndSourcePk1( Id oldParentPk1, Id nPk1 );

  /**
   * Removes notifications by sourcePk1, source type and owner.
   *
   * @param sourcePk1 The sourcePk1 of the notifications
   * @param sourceType The source type of the notifications
   * @param ownerId The userId of the owner of the notifications
   */
  public void removeBySourcePk1AndSourceTypeAndOwnerId( Id sourcePk1, String sourceType, Id ownerId );

  /**
   * Removes notifications by parent IDs and source type.
   */
  public void removeByParentAndSourceType(Set<Id> set, String insType);

  /**
   * Removes notifications whose source is one of the given ids and whose source type matches; an
   * empty set gives no match.
   */
  void removeBySourceAndSourceType(Set<Id> recipientIds, String insType);

  /**
   * Narrower than removeByParentAndSourceType since the event type must match as well.
   */
  void removeByParentAndSourceTypeAndEventType(String contentId, String nautilusItem, String eventType);

  /**
   * Removes notifications by source and source type.
   */
  void removeBySourcePk1AndSourceType(Id userID, String insType);

	/**
	 * Maps an Outcome Definition's category to a Nautilus source type.
	 *
	 * @param outcomeDefinitionCategory
	 * @return String - Nautilus SourceType
	 */
	String getSourceTypeByOutcomeDefinitionCategory( String outcomeDefinitionCategory );

  /**
   * Resends a notification with an appended message.
   *
   * @param simpleItem The notification item
   * @param addedRecipients Recipients to add
   * @param removedRecipients Recipients to remove
   * @param appendedMessage Message to append
   */
  public void resendNewNotification( SimpleNotificationItem simpleItem,
                                     NotificationActors addedRecipients,
                                     NotificationActors removedRecipients,
                                     String appendedMessage );

	/**
	 * Adds or appends recipients of an item.
	 * @param itemToAdd - The item to notify about
	 * @param addedRecipients - Recipients to add
	 * @param updatedRecipients - Recipients to update
	 * @param policy - How recipients should be deleted
	 * @param isUpdate - Whether this is an update
	 */
  public void addOrAppendActors( DiscoverableItem itemToAdd,
                                 NotificationActors addedRecipients,
                                 NotificationActors updatedRecipients,
                                 DiscoverableItem.RecipientDeletionPolicy policy,
                                 boolean isUpdate);

  /**
   * Deletes overridden recipients from the item identified by the SourceId.
   * 
   * @param sourceId - SourceId of the item
   * @param overriddenStudentIds - Student ids to delete.
   * @param overriddenInstructorIds - Instructor ids to delete.
   * @param policy - How recipients should be deleted
   */
  public void deleteOverridenRecipients(SourceId sourceId, Set<Id> overriddenStudentIds, Set<Id> overriddenInstructorIds,
                                        DiscoverableItem.RecipientDeletionPolicy policy);

  /**
   * Removes a recipient from the item identified by the SourceId.
   * 
   * @param sourceId - SourceId of the item
   * @param recipientId - The Id of the recipient to remove
   * @param recipientType - The recipient type flag
   */
  public void removeRecipientsBySourceIdAndUserId(SourceId sourceId, Id recipientId, Boolean recipientType);

  /**
   * Removes a recipient from the notifications with the given parent and source type.
   * @param parentId
   * @param itemSourceType
   * @param recipientId
   * @param isTeam
   */
  public void removeRecipientsByParentIdSourceTypeAndUserId(Id parentId, String itemSourceType, Id recipientId, boolean isTeam);

    /**
     * Checks whether the user should still get the ExtendedNotificationItem.
     * @param userId The user
     * @param item The ExtendedNotificationItem
     * @return Whether the user should still get the ExtendedNotificationItem
     */
    public boolean checkIfUserReallyCares(Id userId, ExtendedNotificationItem item);

    /**
     * Checks whether the tool allows the user to view the item.
     * @param userId
     * @param item
     * @return Whether the tool allows viewing.
     */
    public boolean checkIfToolAllowsViewing(Id userId, ExtendedNotificationItem item);

  /**
   * Gets the selective recipients of a notification item.
   * @param userId
   * @param item
   * @return The recipient ids
   */
  public List<Id> getSelectiveRecipients(Id userId, NotificationItem item);

  /**
   * Gets the source type for the given score provider info.
   * @param info
   * @return The source type.
   */
  public String getSourceTypeForScoreProvider(ScoreProviderTool.GradableItemInfo info);
}
