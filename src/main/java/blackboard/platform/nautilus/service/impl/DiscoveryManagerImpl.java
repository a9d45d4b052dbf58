/*
 * Turns the items that tool modules want users to discover into stored notification items, keeps
 * them in step as the tools change them, and runs bulk "blitz" generation for whole courses.
 * Public add and update calls first pass checkValidAddItemRequest. They then build a
 * NotificationItem through createNotificationItem and populateCommonAttributes and hand it to
 * processAddRequest or processUpdateRequest, which write through the notification store manager
 * and may ask the distribution manager to post ready notifications. Module lookups by source type
 * share one lazily loaded map, whose keys are also the set of valid source types. Most public
 * entry points turn failures into NotificationException through handleError. A blitz is first
 * scheduled by initiateNotificationBlitz; processNotificationBlitz later does the work, then posts
 * the blitz email and clears the task id.
 */
package blackboard.platform.nautilus.service.impl;

import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.course.CourseManager;
import blackboard.data.course.CourseManagerFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.platform.gradebook2.ScoreProviderTool;
import blackboard.platform.nautilus.AvailableItem;
import blackboard.platform.nautilus.BaseSourceId;
import blackboard.platform.nautilus.DiscoverableItem;
import blackboard.platform.nautilus.DiscoverableModule;
import blackboard.platform.nautilus.DiscoveryException;
import blackboard.platform.nautilus.NotificationException;
import blackboard.platform.nautilus.NotificationRegistrationInfo;
import blackboard.platform.nautilus.SchedulableItem;
import blackboard.platform.nautilus.SimpleNotificationItem;
import blackboard.platform.nautilus.SourceId;
import blackboard.platform.nautilus.internal.ExtendedNotificationItem;
import blackboard.platform.nautilus.internal.NautilusBlitzConfig;
import blackboard.platform.nautilus.internal.NotificationItem;
import blackboard.platform.nautilus.internal.NotificationItemComposite;
import blackboard.platform.nautilus.internal.NotificationItemRecipient;
import blackboard.platform.nautilus.service.DiscoverableModuleFactory;
import blackboard.platform.nautilus.service.DiscoveryManager;
import blackboard.platform.nautilus.service.DistributionManager;
import blackboard.platform.nautilus.service.DistributionManagerFactory;
import blackboard.platform.nautilus.service.NautilusUtils;
import blackboard.platform.nautilus.service.NotificationActors;
import blackboard.platform.nautilus.service.internal.InternalDiscoveryManager;
import blackboard.platform.nautilus.service.internal.InternalNotificationStoreManager;
import blackboard.platform.nautilus.service.internal.InternalNotificationStoreManagerFactory;
import blackboard.util.StringUtil;

import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;

public class DiscoveryManagerImpl extends BaseManager implements DiscoveryManager, InternalDiscoveryManager
{

  /**
   * Store manager behind every read and write of notification items, recipients and statuses in
   * this class.
   */
  private final InternalNotificationStoreManager _notificationManager;
  /**
   * Used only to post ready notifications after an add or update decides on a push, and to post
   * the blitz email.
   */
  private final DistributionManager _distributionManager;
  /**
   * Course lookups decide whether an item may be added and whether a blitz runs, since unavailable
   * courses are skipped.
   */
  private final CourseManager _courseManager;
  /**
   * Source type to module map. It stays null until the first getCachedModulesMap call and is then
   * reused for the life of this instance. Its key set is the list of source types that the
   * assertions accept.
   */
  private Map<String, DiscoverableModule> _supportedModulesMap;

  private static final String ADD_NOTIFICATION_ERROR_MSG_KEY = "nautilus.add.notification.generic.error";
  private static final String UPDATE_NOTIFICATION_ERROR_MSG_KEY = "nautilus.update.notification.generic.error";
  private static final String DELETE_NOTIFICATION_ERROR_MSG_KEY = "nautilus.delete.notification.generic.error";
  /**
   * Single shared empty set passed to modules that have no existing first-level notifications to
   * exclude; because every such call gets this same instance, it must stay empty.
   */
  private static final Set<String> EMPTY_NOTIFICATION_EXCLUSIONS = new HashSet<String>();

  /**
   * Takes the three managers from their factories; the module map is not loaded here but on first
   * use.
   */
  public DiscoveryManagerImpl()
  {
    super();
    _notificationManager = InternalNotificationStoreManagerFactory.getInstance();
    _distributionManager = DistributionManagerFactory.getInstance();
    _courseManager = CourseManagerFactory.getInstance();
  }

  /**
   * Adds a scheduled item. When checkValidAddItemRequest returns false (notifications off, admin
   * disabled for this source and course, or a filtered learning unit or lesson plan event),
   * nothing is stored and no error is raised. Assertion failures and other exceptions are rethrown
   * as NotificationException with the add message key.
   */
  @Override
  public void addScheduledNotification(SchedulableItem scheduledItem, NotificationActors senders,
                                       NotificationActors receivers,
                                       DiscoverableItem.RecipientDeletionPolicy recipientDeletionPolicy)
  {
    NautilusToolbox.logInfo("Class: DiscoveryManagerImpl, Method: addScheduledNotification.  Adding scheduled item "
                            + scheduledItem
                            + " for receivers "
                            + receivers
                            + " and senders "
                            + senders
                            + ". ");
    try
    {
      if (checkValidAddItemRequest(scheduledItem))
      {
        // Scheduled items copy start, due and end dates; unlike available items, no default sender
        // or receiver status is set.
        NotificationItem item = createNotificationItem(scheduledItem);
        processAddRequest(item,
                          scheduledItem,
                          senders,
                          receivers,
                          recipientDeletionPolicy);
      }
    }
    catch (Exception e)
    {
      handleError(e, ADD_NOTIFICATION_ERROR_MSG_KEY);
    }
  }

  /**
   * Same flow as addScheduledNotification, except the item is built with the actors so that their
   * initial statuses become the item's defaults.
   */
  @Override
  public void addAvailableNotification(AvailableItem availableItem, NotificationActors senders,
                                       NotificationActors receivers,
                                       DiscoverableItem.RecipientDeletionPolicy recipientDeletionPolicy)
  {
    NautilusToolbox.logInfo("Class: DiscoveryManagerImpl, Method: addAvailableNotification.  Adding available item "
                            + availableItem
                            + " for receivers "
                            + receivers
                            + " and senders "
                            + senders
                            + ". ");
    try
    {
      if (checkValidAddItemRequest(availableItem))
      {
        NotificationItem item = createNotificationItem(availableItem, senders, receivers);
        processAddRequest(item,
                          availableItem,
                          senders,
                          receivers,
                          recipientDeletionPolicy);
      }
    }
    catch (Exception e)
    {
      handleError(e, ADD_NOTIFICATION_ERROR_MSG_KEY);
    }
  }

  /**
   * Returns an AvailableItem or SchedulableItem built from the stored item for this source id. The
   * result is null when nothing is stored or when the stored type is neither AVAILABLE nor
   * SCHEDULED.
   */
  @Override
  public DiscoverableItem getNotification(SourceId sourceId)
  {
    NautilusToolbox.assertNotNull(sourceId, "sourceId");

    DiscoverableItem discoverable = null;
    NotificationItem item = _notificationManager.getNotification(sourceId, false);

    if (item != null)
    {
      List<NotificationItemRecipient> recipients = _notificationManager.getNotificationRecipients(item.getId());
      Set<Id> recipientIds = new HashSet<Id>();
      Set<Id> senders = new HashSet<Id>();

      for (NotificationItemRecipient recipient : recipients)
      {
        if (recipient.getType().equals(NotificationItemRecipient.Type.RECEIVER))
        {
          recipientIds.add(recipient.getUserId());
        }
        else if (recipient.getType().equals(NotificationItemRecipient.Type.SENDER))
        {
          senders.add(recipient.getUserId());
        }
      }

      // The stored type alone picks the wrapper class; the caller's own item type plays no part.
      if (item.getType().equals(NotificationItem.Type.AVAILABLE))
      {
        discoverable = getAvailableNotification(item);
      }
      else if (item.getType().equals(NotificationItem.Type.SCHEDULED))
      {
        discoverable = getScheduledNotification(item);
      }
    }

    return discoverable;
  }

  private AvailableItem getAvailableNotification(NotificationItem item)
  {
    return new AvailableItem(item);
  }

  private SchedulableItem getScheduledNotification(NotificationItem item)
  {
    return new SchedulableItem(item);
  }

  /**
   * Passes straight to the store manager with no conversion through handleError, so its exceptions
   * reach the caller unchanged.
   */
  @Override
  public void hardDeleteRecipients(SourceId id, Set<Id> recipients)
  {
    NautilusToolbox.logInfo("Class: DiscoveryManagerImpl, Method: removeRecipients.  Removing recipient with id: "
                            + id);

    _notificationManager.hardDeleteRecipients(id, recipients);
  }

  /**
   * Validates, lets processUpdateRequest merge the changed fields into the stored item (or add it
   * when missing and addIfNotFound is set), then optionally replaces the recipients. The recipient
   * step comes second so that an item just added through addIfNotFound can be found by
   * updateRecipients, which does nothing when no item exists.
   */
  @Override
  public void updateAvailableNotification(AvailableItem availableItem, NotificationActors senders,
                                          NotificationActors receivers,
                                          DiscoverableItem.RecipientDeletionPolicy recipientDeletionPolicy,
                                          boolean addIfNotFound, boolean updateReceivers)
  {
    NautilusToolbox.logInfo("Class: DiscoveryManagerImpl, Method: updateAvailableNotification.  Updating available item "
                            + availableItem
                            + "for senders "
                            + senders
                            + " and receivers "
                            + receivers);
    try
    {
      if (checkValidAddItemRequest(availableItem))
      {
        NotificationItem newItem = createNotificationItem(availableItem, senders, receivers);
        processUpdateRequest(newItem,
                             availableItem,
                             senders,
                             receivers,
                             recipientDeletionPolicy,
                             addIfNotFound);

        // When updateReceivers is false, the existing recipient rows are kept even if the actors
        // passed in differ.
        if (updateReceivers)
        {
          updateRecipients(availableItem.getSourceId(),
                           senders,
                           receivers,
                           recipientDeletionPolicy);
        }
      }
    }
    catch (Exception e)
    {
      handleError(e, UPDATE_NOTIFICATION_ERROR_MSG_KEY);
    }
  }

  /**
   * Convenience overload that forwards with RoleModifyPolicy.NONE.
   */
  @Override
  public void updateScheduledNotification(SchedulableItem scheduledItem, NotificationActors senders,
                                          NotificationActors receivers,
                                          DiscoverableItem.RecipientDeletionPolicy recipientDeletionPolicy,
                                          boolean addIfNotFound, boolean updateReceivers)
  {
    updateScheduledNotification(scheduledItem,
                                senders,
                                receivers,
                                recipientDeletionPolicy,
                                addIfNotFound,
                                updateReceivers,
                                DiscoverableItem.RoleModifyPolicy.NONE);
  }

  /**
   * Same as updateAvailableNotification for scheduled items, with the role modify policy passed on
   * to the recipient replacement.
   */
  @Override
  public void updateScheduledNotification(SchedulableItem scheduledItem, NotificationActors senders,
                                          NotificationActors receivers,
                                          DiscoverableItem.RecipientDeletionPolicy recipientDeletionPolicy,
                                          boolean addIfNotFound, boolean updateReceivers,
                                          DiscoverableItem.RoleModifyPolicy roleModifyPolicy)
  {
    NautilusToolbox.logInfo("Class: DiscoveryManagerImpl, Method: updateScheduledNotification.  Updating Schedulable item "
                            + scheduledItem
                            + "for senders "
                            + senders
                            + " and receivers "
                            + receivers);
    try
    {
      if (checkValidAddItemRequest(scheduledItem))
      {

        NotificationItem newItem = createNotificationItem(scheduledItem);
        processUpdateRequest(newItem,
                             scheduledItem,
                             senders,
                             receivers,
                             recipientDeletionPolicy,
                             addIfNotFound);
        if (updateReceivers)
        {
          updateRecipients(scheduledItem.getSourceId(),
                           senders,
                           receivers,
                           recipientDeletionPolicy,
                           roleModifyPolicy);
        }
      }
    }
    catch (Exception e)
    {
      handleError(e, UPDATE_NOTIFICATION_ERROR_MSG_KEY);
    }
  }

  /**
   * True only when the item's override flag is set and its start date is absent or not after now.
   * Example: start 10:00, now 10:05 and override on give true; with override off the result is
   * false whatever the dates are.
   */
  private boolean checkPushNotify(NotificationItem item)
  {
    boolean pushNotify = false;

    // the start date, if there is one, must be in the past (or now)
    Calendar now = Calendar.getInstance();
    boolean startDateReached = true;
    if (item.getStartDate() != null)
    {
      Calendar startDate = item.getStartDate();
      // A start date exactly equal to now counts as reached, so the comparison means "at or before
      // now".
      startDateReached = (startDate.before(now) || startDate.equals(now));
    }

    // if the override flag is true, and the start date is reached, time to post
    // the push notification to
    // everybody
    if (item.getOverrideSettings() && startDateReached)
    {
      pushNotify = true;
    }

    return pushNotify;
  }

  /**
   * For an item whose parent content is a learning unit or lesson plan, prefixes
   * the title with the parent's title when the event type is 'DUE' or 'OVERDUE'
   * and returns false for any other event type. Returns true for all other items.
   * 
   * @param item
   * @return boolean
   */
  private boolean handleLearningModuleOrLessonPlanEvent(DiscoverableItem item)
  {
    boolean validEvent = true;

    // Any failure while loading content goes through handleError, which always throws, so the
    // method then ends in a NotificationException instead of returning true. Callers in the add
    // and update paths rethrow it unchanged because it is already a NotificationException.
    try
    {
      // only items with content whose parent is an LU or LP are handled here
      if (Id.isValid(item.getContentId()))
      {
        // Two loads happen for every item with a valid content id: the content itself and then its
        // parent.
        Content content = ContentDbLoader.Default.getInstance().loadById(item.getContentId());
        if (Id.isValid(content.getParentId()))
        {
          Content parentContent = ContentDbLoader.Default.getInstance().loadById(content.getParentId());

          if (NautilusUtils.isLearningUnitOrLessonPlan(parentContent.getContentHandler()))
          {
            if (NautilusToolbox.equalsAny(item.getEventType(), 
                "DUE",
                "OVERDUE"))
            {
              // The title is changed on the caller's DiscoverableItem before
              // createNotificationItem copies it, so the stored title carries the prefix. Example:
              // parent "Unit 3", title "Essay" give "Unit 3 : Essay".
              item.setTitle(parentContent.getTitle() + " : " + item.getTitle());
            }
            else
            {
              // Any other event type on content inside a learning unit or lesson plan makes
              // checkValidAddItemRequest return false, so the add or update is skipped without an
              // error.
              validEvent = false;
            }
          }
        }
      }
    }
    catch (Exception e)
    {
      handleError(e, UPDATE_NOTIFICATION_ERROR_MSG_KEY);
    }

    return validEvent;
  }

  /**
   * Compares the freshly built item with the stored one field by field and writes to the store
   * only when at least one field changed. Two flags gather side effects: resetStatus makes
   * recipients be processed again, and updateTitleByContentId spreads a new title to other
   * notifications on the same content. When nothing is stored, the item is added only if
   * addIfNotFound is set, but the title spreading by content id still happens either way.
   */
  private void processUpdateRequest(NotificationItem newItem, DiscoverableItem discoverable, NotificationActors senders,
                                    NotificationActors receivers,
                                    DiscoverableItem.RecipientDeletionPolicy recipientDeletionPolicy,
                                    boolean addIfNotFound)
  {
    NotificationItem existingItem = _notificationManager.getNotification(discoverable.getSourceId(), false);

    if (existingItem != null)
    {
      boolean itemHasChanged = false;
      boolean resetStatus = false;
      boolean updateTitleByContentId = false;

      Calendar now = Calendar.getInstance();

      // title
      String newTitle = newItem.getTitle();
      // An empty or null new title never overwrites the stored one.
      if (StringUtil.notEmpty(newTitle) && !newTitle.equals(existingItem.getTitle()))
      {
        existingItem.setTitle(newTitle);
        itemHasChanged = true;

        // Spreading the title needs a set course content id on the stored item; without one, only
        // this item's title changes.
        if (existingItem.getCourseContentId() != null && existingItem.getCourseContentId().getIsSet())
        {
          updateTitleByContentId = true;
        }
      }

      // user id
      Id newOwnerUserId = newItem.getOwnerUserId();
      // A null new owner keeps the stored owner.
      if (newOwnerUserId != null && !newOwnerUserId.equals(existingItem.getOwnerUserId()))
      {
        existingItem.setOwnerUserId(newOwnerUserId);
        itemHasChanged = true;
      }

      // start date
      Calendar oldStartDate = existingItem.getStartDate();
      Calendar newStartDate = newItem.getStartDate();
      // ObjectUtils.equals is null-safe, so replacing a date with null, or null with a date,
      // counts as a change and is written.
      if (!ObjectUtils.equals(oldStartDate, newStartDate))
      {
        existingItem.setStartDate(newStartDate);
        itemHasChanged = true;

        // Statuses are reset only when the start moves from the past (or now) into the future.
        // Example: old start yesterday, new start tomorrow resets; a move from tomorrow to
        // yesterday, or any change from or to null, does not.
        if (newStartDate != null && oldStartDate != null && newStartDate.after(now) && !oldStartDate.after(now))
        {
          resetStatus = true;
        }
      }

      // end date
      Calendar oldEndDate = existingItem.getEndDate();
      Calendar newEndDate = newItem.getEndDate();
      if (!ObjectUtils.equals(oldEndDate, newEndDate))
      {
        // skip the change when both the old and the new end date are already past
        if (oldEndDate == null || newEndDate == null || !oldEndDate.before(now) || !newEndDate.before(now))
        {
          existingItem.setEndDate(newEndDate);
          itemHasChanged = true;
        }
      }

      // due date
      Calendar oldDueDate = existingItem.getDueDate();
      Calendar newDueDate = newItem.getDueDate();
      if (!ObjectUtils.equals(oldDueDate, newDueDate))
      {
        // A due date change always re-evaluates DUE against OVERDUE and always resets recipient
        // statuses. checkDueEventValidity dereferences the due date for DUE and OVERDUE items.
        existingItem.setDueDate(newDueDate);
        checkDueEventValidity(existingItem);
        itemHasChanged = true;
        resetStatus = true;
      }

      // override setting
      if (existingItem.getOverrideSettings() != discoverable.getOverrideSettings())
      {
        existingItem.setOverrideSettings(discoverable.getOverrideSettings());
        itemHasChanged = true;
      }

      if (itemHasChanged)
      {
        _notificationManager.updateNotification(existingItem);

        // Read after the update, so it reflects any DUE or OVERDUE switch that
        // checkDueEventValidity made above.
        boolean isOverdueEvent = existingItem.getEventType().equals("OVERDUE");
        // mark the recipients for reprocessing
        if (addIfNotFound || resetStatus)
        {
          _notificationManager.resetRecipientStatuses(existingItem.getId(),
                                                      NotificationItemRecipient.Status.UNPROCESSED,
                                                      false,
                                                      !isOverdueEvent);
        }

        // update the title for any content referencing this notification
        if (updateTitleByContentId)
        {
          _notificationManager.updateTitleByContentId(newTitle, existingItem.getCourseContentId());
        }

        // check if we need to push notify
        if (checkPushNotify(existingItem))
        {
          _notificationManager.resetRecipientStatuses(existingItem.getId(),
                                                      NotificationItemRecipient.Status.NOTIFIED,
                                                      false,
                                                      !isOverdueEvent);
          _distributionManager.postReadyNotifications(existingItem);
        }
      }
    }
    else
    {
      // Nothing stored for this source id: without addIfNotFound no item is created here.
      if (addIfNotFound)
      {
        processAddRequest(newItem, discoverable, senders, receivers, recipientDeletionPolicy);
      }

      // update any matching content with the updated title
      if (StringUtil.notEmpty(newItem.getTitle()) && newItem.getCourseContentId() != null &&
          newItem.getCourseContentId().getIsSet())
      {
        _notificationManager.updateTitleByContentId(newItem.getTitle(), newItem.getCourseContentId());
      }
    }
  }

  /**
   * Normal adds pass no UUID and no status override; only the content blitz supplies its task id
   * and the NOTIFIED status.
   */
  private void processAddRequest(NotificationItem item, DiscoverableItem discoverable, NotificationActors senders,
                                 NotificationActors receivers,
                                 DiscoverableItem.RecipientDeletionPolicy recipientDeletionPolicy)
  {
    processAddRequest(item, discoverable, senders, receivers, recipientDeletionPolicy, null, null);
  }

  /**
   * The assertions before the try throw to the caller. Everything inside the try, including a
   * rethrown DiscoveryException and course lookup failures, is only logged, so an add that fails
   * after validation is invisible to the caller. If the item already exists, its actors are
   * appended with resend enabled. Otherwise the item is stored as ADD_NEW, and the actors are
   * added with an optional push.
   */
  private void processAddRequest(NotificationItem item, DiscoverableItem discoverable, NotificationActors senders,
                                 NotificationActors receivers,
                                 DiscoverableItem.RecipientDeletionPolicy recipientDeletionPolicy,
                                 String uuid, NotificationItemRecipient.Status status)
  {
    NautilusToolbox.assertNotNull(item, "item");
    NautilusToolbox.assertNotNull(discoverable, "discoverable");
    NautilusToolbox.assertParam(StringUtil.notEmpty(item.getSourceId()), "item.sourceId", "Invalid source id.");
    NautilusToolbox.assertParam(getSourceTypes().contains(item.getSourceType()),
                                "item.sourceType",
                                "Invalid source type");

    // Looked up before the course check; a non-null result sends the call down the append path
    // instead of creating a new item.
    NotificationItem existingItem = _notificationManager.getNotification(discoverable.getSourceId(), false);
    try
    {
      // Items with a course that is unavailable are dropped without storing anything; items with
      // no course id skip the check.
      if (item.getCourseId() == null || _courseManager.getCourse(item.getCourseId()).getIsAvailable())
      {
        if (existingItem != null)
        {
          processAddOrAppendActors(existingItem, discoverable, senders, receivers, recipientDeletionPolicy, true);
        }
        else
        {
          // The event type is corrected against the current time before storing, so a DUE item
          // whose due date has passed is stored as OVERDUE.
          checkDueEventValidity(item);

          NotificationItemComposite composite =
                                              getNotificationItemComposite(item,
                                                                           discoverable,
                                                                           senders,
                                                                           receivers,
                                                                           recipientDeletionPolicy);
          // Both values are null for normal adds; the blitz passes its task id and NOTIFIED here.
          composite.setStatusOverride(status);
          composite.setUUID(uuid);
          composite.setActorOperation(NotificationItemComposite.ActorOperation.ADD_NEW);

          try
          {
            _notificationManager.addNotification(composite);
          }
          catch (DiscoveryException de)
          {
            // another request may have added the same item in the meantime
            if (isUniqueKeyViolation(de, null))
            {
              existingItem = _notificationManager.getNotification(discoverable.getSourceId(), false);
              if (existingItem != null)
              {
                processAddOrAppendActors(existingItem, discoverable, senders, receivers, recipientDeletionPolicy, true);
              }
            }

            // we know it wasn't successful, so we need to rethrow it
            if (existingItem == null)
            {
              throw de;
            }
          }

          // existingItem is still null only when this request's own insert succeeded. The actors
          // are then stored only if the discoverable asks for actors and at least one of senders
          // and receivers is given.
          if (existingItem == null && discoverable.getAddActors() && (senders != null || receivers != null))
          {
            // decide on the push notification before the actors are added
            boolean pushNotify = checkPushNotify(composite.getNotificationItem());

            // Recipients are written as pending data from the composite; the same composite's item
            // is what distribution posts.
            _notificationManager.addPendingData(composite);

            if (pushNotify)
            {
              _distributionManager.postReadyNotifications(composite.getNotificationItem());
            }
          }
        }
      }
    }
    catch (Exception e)
    {
      NautilusToolbox.logError("Error adding notification: " + item, e);
    }
  }

  /**
   * Switches between DUE and OVERDUE by comparing the due date with now. Example: DUE with due
   * yesterday becomes OVERDUE; OVERDUE with due tomorrow becomes DUE; a due date exactly equal to
   * now leaves the type as it is. Other event types are untouched, and a due date must be present
   * whenever the type is DUE or OVERDUE.
   */
  private void checkDueEventValidity(NotificationItem item)
  {
    Calendar now = Calendar.getInstance();

    if (item.getEventType().equals("DUE") && item.getDueDate().before(now))
    {
      item.setEventType("OVERDUE");
    }
    else if (item.getEventType().equals("OVERDUE") && item.getDueDate().after(now))
    {
      item.setEventType("DUE");
    }
  }

  /**
   * Wraps the item, actors and deletion policy, and copies the discoverable's addActors flag; each
   * caller sets the actor operation itself.
   */
  private NotificationItemComposite getNotificationItemComposite(NotificationItem item,
                                                                 DiscoverableItem discoverable,
                                                                 NotificationActors senders,
                                                                 NotificationActors receivers,
                                                                 DiscoverableItem.RecipientDeletionPolicy recipientDeletionPolicy)
  {
    NotificationItemComposite composite =
                                        new NotificationItemComposite(item,
                                                                      senders,
                                                                      receivers,
                                                                      recipientDeletionPolicy);
    composite.setAddActors(discoverable.getAddActors());

    return composite;
  }

  /**
   * Assertions throw on a null item or source id, an invalid course id, or a source type with no
   * registered module. A false result tells callers to skip quietly. The learning unit or lesson
   * plan check runs last and only when the first two checks pass, because of short-circuit
   * evaluation, so content is loaded and titles prefixed only for requests that would otherwise go
   * ahead.
   */
  private boolean checkValidAddItemRequest(DiscoverableItem item)
  {
    NautilusToolbox.assertNotNull(item, "item");
    NautilusToolbox.assertNotNull(item.getSourceId(), "item.sourceId");
    NautilusToolbox.assertParam(Id.isValid(item.getCourseId()), "item.courseId", "Invalid course id");
    NautilusToolbox.assertParam(getSourceTypes().contains(item.getSourceId().getSourceType()),
                                "item.sourceId.sourceType",
                                "Invalid source type: " + item.getSourceId().getSourceType());

    return _notificationManager.isNotificationsEnabled()
           && !_notificationManager.isAdminMethodDisabled(item.getSourceId(), item.getCourseId())
           && handleLearningModuleOrLessonPlanEvent(item);
  }

  /**
   * The registered source types are the key set of the module map, so an empty map makes every
   * source type assertion fail.
   */
  private Collection<String> getSourceTypes()
  {
    return getCachedModulesMap().keySet();
  }

  private DiscoverableModule getDiscoverableModule(String sourceType)
  {
    return getCachedModulesMap().get(sourceType);
  }

  /**
   * Loaded on first use only; later calls return the same map even if the factory's modules
   * change.
   */
  private Map<String, DiscoverableModule> getCachedModulesMap()
  {
    if (_supportedModulesMap == null)
    {
      _supportedModulesMap = DiscoverableModuleFactory.Default.getModulesMap();
    }

    return _supportedModulesMap;
  }

  private NotificationItem createNotificationItem(SchedulableItem scheduledItem)
  {
    NotificationItem item = populateCommonAttributes(scheduledItem);

    item.setType(NotificationItem.Type.SCHEDULED);
    item.setStartDate(scheduledItem.getStartDate());
    item.setDueDate(scheduledItem.getDueDate());
    item.setEndDate(scheduledItem.getEndDate());

    return item;
  }

  /**
   * The sender default is NEUTER when no senders are given; the receiver default always comes from
   * the receivers' initial status.
   */
  private NotificationItem createNotificationItem(AvailableItem availableItem, NotificationActors senders,
                                                  NotificationActors receivers)
  {
    NotificationItem item = null;
    item = populateCommonAttributes(availableItem);
    item.setType(NotificationItem.Type.AVAILABLE);
    item.setEndDate(availableItem.getEndDate());
    item.setDefaultSenderStatus(senders != null ? senders.getInitialStatus()
                                               : NotificationItemRecipient.Status.NEUTER);
    item.setDefaultReceiverStatus(receivers.getInitialStatus());

    return item;
  }

  /**
   * The originator becomes the owner, and a new GregorianCalendar stamps the current time as the
   * creation date. Override and replace flags are copied for both item types.
   */
  private NotificationItem populateCommonAttributes(DiscoverableItem discoverableItem)
  {
    Id courseId = discoverableItem.getCourseId();
    String title = discoverableItem.getTitle();
    Id ownerUserId = discoverableItem.getOriginatorUserId();
    NotificationItem item =
                          new NotificationItem(courseId,
                              title,
                              ownerUserId,
                              discoverableItem.getSourceId(),
                              discoverableItem.getContentId(),
                              new GregorianCalendar(),
                              discoverableItem.isImportant());
    item.setOverrideSettings(discoverableItem.getOverrideSettings());
    item.setCanReplace(discoverableItem.getCanReplace());

    return item;
  }

  /**
   * Removes only the item's default event type, as allEventTypes is passed as false.
   */
  @Override
  public void removeItem(SourceId sourceId)
  {
    NautilusToolbox.logInfo("Class: DiscoveryManagerImpl, Method: removeItem.  Removing item with Id: " + sourceId);
    removeItem(sourceId, false);
  }

  /**
   * Passes straight to the store manager; unlike add and update, failures are not converted
   * through handleError.
   */
  @Override
  public void removeItem(SourceId sourceId, boolean allEventTypes)
  {
    NautilusToolbox.logInfo("Class: DiscoveryManagerImpl, Method: removeItem.  Removing item with Id: "
                            + sourceId
                            + " and allEventTypes = "
                            + allEventTypes);
    _notificationManager.removeNotification(sourceId, allEventTypes);
  }

  /**
   * Passes through to the store manager without error conversion.
   */
  @Override
  public void removeAllNotifications(String forParentId, String sourceType)
  {
    NautilusToolbox.logInfo("Class: DiscoveryManagerImpl, Method: removeAllNotifications.  Removing all notifications with parent Id: "
                            + forParentId);
    _notificationManager.removeAllNotifications(forParentId, sourceType);
  }

  /**
   * Always throws, so no code after a call to it in a catch block ever runs. A
   * NotificationException is rethrown unchanged, so nested calls do not wrap twice; any other
   * exception is wrapped with the localized message for the given key.
   */
  private void handleError(Exception e, String messageKey)
  {
    if (e instanceof NotificationException)
    {
      NautilusToolbox.logError("Throwing NotificationException with message key: " + messageKey, e);
      throw (NotificationException) e;
    }
    else
    {
      NautilusToolbox.logError("Throwing error with message key: " + messageKey, e);
      throw new NotificationException(getLocalizedString(messageKey), e);
    }
  }

  /**
   * A new source type with no registered module is replaced by null before the store call; the
   * other values pass through unchanged.
   */
  @Override
  public void updateCourseContentId(Id oldContentId, Id newContentId, String newSourceType, String eventUrl,
                                      String title)
  {
    NautilusToolbox.logInfo("Class: DiscoveryManagerImpl, Method: updateCourseContentId.  Updating course content Id from: "
                            + oldContentId
                            + " to new Id: "
                            + newContentId);
    try
    {
      String newSrcType = null;
      if (getSourceTypes().contains(newSourceType))
      {
        newSrcType = newSourceType;
      }

      _notificationManager.updateCourseContentId(oldContentId, newContentId, newSrcType, eventUrl, title);
    }
    catch (Exception e)
    {
      handleError(e, UPDATE_NOTIFICATION_ERROR_MSG_KEY);
    }
  }

  /**
   * Maps the gradable item to a source type through getSourceTypeForScoreProvider and lets that
   * module update the notification. Returns true only when a module matched. A null newItem, or an
   * empty source type when no module supports the linked tool, gives false without calling any
   * module.
   */
  @Override
  public boolean updateNotificationBySourceTool(SimpleNotificationItem oldItem, SimpleNotificationItem newItem,
                                                ScoreProviderTool.GradableItemInfo gradableItemInfo)
  {
    NautilusToolbox.logInfo("Class: DiscoveryManagerImpl, Method: updateNotificationBySourceTool.  Updating notification: "
                            + oldItem
                            + " to: "
                            + newItem);
    boolean updated = false;

    if (newItem != null)
    {
      String itemSourceType = getSourceTypeForScoreProvider(gradableItemInfo);

      for (String sourceType : getSourceTypes())
      {
        if (sourceType.equals(itemSourceType))
        {
          DiscoverableModule tool = getDiscoverableModule(sourceType);
          tool.updateNotification(oldItem, newItem);
          updated = true;
          break;
        }
      }
    }

    return updated;
  }

  /**
   * If an item exists, every recipient status is set to UNPROCESSED and the receivers are added
   * with that status; senders and policy are not used in that branch. If no item exists, the item
   * is added as new. A null discoverable or source id does nothing.
   */
  @Override
  public void addOrResetRecipientStatus(DiscoverableItem discoverable, NotificationActors senders,
                                        NotificationActors receivers, DiscoverableItem.RecipientDeletionPolicy policy)
  {
    NautilusToolbox.logInfo("Class: DiscoveryManagerImpl, Method: addOrResetRecipientStatus.  Adding/Resetting recipient status on item: "
                            + discoverable
                            + " for receivers: "
                            + receivers);
    try
    {
      if (discoverable != null)
      {
        SourceId sourceId = discoverable.getSourceId();
        if (sourceId != null)
        {
          NotificationItem item = _notificationManager.getNotification(sourceId, false);

          if (item != null)
          {
            NotificationItemRecipient.Status updatedStatus = NotificationItemRecipient.Status.UNPROCESSED;
            _notificationManager.updateStatus(item.getId(), updatedStatus, true);
            _notificationManager.addActors(receivers,
                                           updatedStatus,
                                           item,
                                           NotificationItemRecipient.Type.RECEIVER,
                                           null);
          }
          else
          {
            addDiscoverableItem(discoverable, senders, receivers, policy);
          }
        }
      }
    }
    catch (Exception e)
    {
      handleError(e, UPDATE_NOTIFICATION_ERROR_MSG_KEY);
    }
  }

  /**
   * Dispatches by runtime type to the matching add method; a discoverable that is neither a
   * SchedulableItem nor an AvailableItem is ignored.
   */
  private void addDiscoverableItem(DiscoverableItem discoverable, NotificationActors senders,
                                   NotificationActors receivers,
                                   DiscoverableItem.RecipientDeletionPolicy recipientDeletionPolicy)
  {
    NautilusToolbox.logInfo("Class: DiscoveryManagerImpl, Method: addDiscoverableItem.  Adding discoverable item "
                            + discoverable);
    if (discoverable instanceof SchedulableItem)
    {
      addScheduledNotification((SchedulableItem) discoverable, senders, receivers, recipientDeletionPolicy);
    }
    else if (discoverable instanceof AvailableItem)
    {
      addAvailableNotification((AvailableItem) discoverable, senders, receivers, recipientDeletionPolicy);
    }
  }

  /**
   * The parent id is turned into its id-and-data-type string before the store call. A
   * key-not-found persistence error is ignored, so removing something already gone succeeds; any
   * other PersistenceRuntimeException is rethrown.
   */
  @Override
  public void removeByParentAndSourceType(Id parentId, String sourceType)
  {
    NautilusToolbox.logInfo("Class: DiscoveryManagerImpl, Method: removeByParentAndSourceType.  Removing by parent: "
                            + BaseSourceId.getIdAndDataType(parentId)
                            + " and source type: "
                            + sourceType);
    try
    {
      _notificationManager.removeByParentAndSourceType(BaseSourceId.getIdAndDataType(parentId), sourceType);
    }
    catch (PersistenceRuntimeException pre)
    {
      if (!pre.getIsKeyNotFoundException())
      {
        throw pre;
      }
    }
  }

  /**
   * Both ids are converted to id-and-data-type strings; key-not-found is ignored and other
   * persistence errors are rethrown, as in the single-parent removal.
   */
  @Override
  public void removeByParentPk1AndSourcePk1(Id parentId, Id sourceId)
  {
    NautilusToolbox.logInfo("Class: DiscoveryManagerImpl, Method: removeByParentPk1AndSourcePk1.  Removing by parent: "
                            + BaseSourceId.getIdAndDataType(parentId)
                            + " and source id: "
                            + BaseSourceId.getIdAndDataType(sourceId));
    try
    {
      _notificationManager.removeByParentPk1AndSourcePk1(BaseSourceId.getIdAndDataType(parentId),
                                                         BaseSourceId.getIdAndDataType(sourceId));
    }
    catch (PersistenceRuntimeException pre)
    {
      if (!pre.getIsKeyNotFoundException())
      {
        throw pre;
      }
    }
  }

  /**
   * Unlike the single-id overload, this set form turns every failure, including key-not-found,
   * into a NotificationException with the delete message key.
   */
  @Override
  public void removeByParentAndSourceType(Set<Id> parentIdSet, String sourceType)
  {
    NautilusToolbox.logInfo("Class: DiscoveryManagerImpl, Method: removeByParentAndSourceType.  Removing by parent ids: "
                            + parentIdSet
                            + " and source type: "
                            + sourceType);
    try
    {
      _notificationManager.removeByParentAndSourceType(parentIdSet, sourceType);
    }
    catch (Exception e)
    {
      handleError(e, DELETE_NOTIFICATION_ERROR_MSG_KEY);
    }
  }

  /**
   * Any failure becomes a NotificationException with the delete message key; key-not-found is not
   * ignored here.
   */
  @Override
  public void removeBySourceAndSourceType(Set<Id> sourcePk1Set, String sourceType)
  {
    NautilusToolbox.logInfo("Class: DiscoveryManagerImpl, Method: removeBySourceAndSourceType.  Removing by source ids: "
                            + sourcePk1Set
                            + " and source type: "
                            + sourceType);

    try
    {
      _notificationManager.removeBySourceAndSourceType(sourcePk1Set, sourceType);
    }
    catch (Exception e)
    {
      handleError(e, DELETE_NOTIFICATION_ERROR_MSG_KEY);
    }
  }

  /**
   * The id is converted to its id-and-data-type string; key-not-found is ignored and other
   * persistence errors are rethrown.
   */
  @Override
  public void removeBySourcePk1AndSourceType(Id sourcePk1, String sourceType)
  {
    NautilusToolbox.logInfo("Class: DiscoveryManagerImpl, Method: removeBySourcePk1AndSourceType. Removing by source: "
                            + BaseSourceId.getIdAndDataType(sourcePk1)
                            + " and source type: "
                            + sourceType);

    try
    {
      _notificationManager.removeBySourcePk1AndSourceType(BaseSourceId.getIdAndDataType(sourcePk1), sourceType);
    }
    catch (PersistenceRuntimeException pre)
    {
      if (!pre.getIsKeyNotFoundException())
      {
        throw pre;
      }
    }
  }

  /**
   * The source id is converted once and used for both the log and the store call; the owner id
   * must be non-null because its external string is logged.
   */
  @Override
  public void removeBySourcePk1AndSourceTypeAndOwnerId(Id sourcePk1, String sourceType,
                                                       Id ownerId)
  {
    String sourceIdString = BaseSourceId.getIdAndDataType(sourcePk1);
    NautilusToolbox.logInfo("Class: DiscoveryManagerImpl, Method: removeBySourcePk1AndSourceTypeAndOwnerId. Removing by source: "
                            + sourceIdString
                            + ", source type: "
                            + sourceType
                            + ", and owner id: "
                            + ownerId.toExternalString());

    try
    {
      _notificationManager.removeBySourcePk1AndSourceTypeAndOwnerId(sourceIdString, sourceType,
                                                                     ownerId);
    }
    catch (PersistenceRuntimeException pre)
    {
      if (!pre.getIsKeyNotFoundException())
      {
        throw pre;
      }
    }
  }

  /**
   * The parent id is used as given, with no conversion; key-not-found is ignored and other
   * persistence errors are rethrown.
   */
  @Override
  public void removeByParentAndSourceTypeAndEventType(String parentId, String sourceType, String eventType)
  {
    NautilusToolbox.logInfo("Class: DiscoveryManagerImpl, Method: removeByParentAndSourceTypeAndEventType.  Removing by parent: "
                            + parentId
                            + ", source type: "
                            + sourceType
                            + " and event type: "
                            + eventType);
    try
    {
      _notificationManager.removeByParentAndSourceTypeAndEventType(parentId, sourceType, eventType);
    }
    catch (PersistenceRuntimeException pre)
    {
      if (!pre.getIsKeyNotFoundException())
      {
        throw pre;
      }
    }
  }

  /**
   * Returns the first registered source type, in the key set's iteration order, whose module
   * claims the category. An empty input or no match gives the empty string rather than null.
   */
  @Override
  public String getSourceTypeByOutcomeDefinitionCategory(String outcomeDefintionCategory)
  {
    String srcType = "";

    if (StringUtil.notEmpty(outcomeDefintionCategory))
    {
      for (String sourceType : getSourceTypes())
      {
        DiscoverableModule tool = getDiscoverableModule(sourceType);

        if (tool.isOutcomeDefinitionCategory(outcomeDefintionCategory))
        {
          srcType = sourceType;
          break;
        }
      }
    }

    return srcType;
  }

  /**
   * Convenience overload that forwards with RoleModifyPolicy.NONE.
   */
  @Override
  public void updateRecipients(SourceId sourceId, NotificationActors senders, NotificationActors receivers,
                               DiscoverableItem.RecipientDeletionPolicy deletionPolicy)
  {
    updateRecipients(sourceId,
                     senders,
                     receivers,
                     deletionPolicy,
                     DiscoverableItem.RoleModifyPolicy.NONE);
  }

  /**
   * Queues a REPLACE of the item's actors with the given deletion and role policies. Nothing
   * happens when no item is stored for the source id, so callers must add the item first.
   */
  @Override
  public void updateRecipients(SourceId sourceId, NotificationActors senders, NotificationActors receivers,
                               DiscoverableItem.RecipientDeletionPolicy recipientDeletionPolicy,
                               DiscoverableItem.RoleModifyPolicy roleModifyPolicy)
  {
    NautilusToolbox.logInfo("Class: DiscoveryManagerImpl, Method: updateRecipients.  Updating recipients on source Id: "
                            + sourceId);

    NotificationItem notificationItem = null;
    notificationItem = _notificationManager.getNotification(sourceId, false);

    if (notificationItem != null)
    {
      NotificationItemComposite composite =
                                          new NotificationItemComposite(notificationItem,
                                                                        senders,
                                                                        receivers,
                                                                        recipientDeletionPolicy,
                                                                        roleModifyPolicy);
      composite.setNotificationItem(notificationItem);
      composite.setActorOperation(NotificationItemComposite.ActorOperation.REPLACE);

      _notificationManager.addPendingData(composite);
    }
  }

  /**
   * Assertions require an item, at least one actor set and a parent source type. The module for
   * the parent source type does the resend; if none is registered the failure is only logged, not
   * thrown.
   */
  @Override
  public void resendNewNotification(SimpleNotificationItem notificationItem, NotificationActors senders,
                                    NotificationActors receivers, String sourceTypeOfParent)
  {
    NautilusToolbox.assertNotNull(notificationItem, "notificationItem");
    NautilusToolbox.assertParam(senders != null || receivers != null, "actors", "Invalid actors");
    NautilusToolbox.assertParam(StringUtil.notEmpty(sourceTypeOfParent), "sourceTypeOfParent", "Invalid source type");

    DiscoverableModule module = getDiscoverableModule(sourceTypeOfParent);
    if (module != null)
    {
      module.resendNewNotification(notificationItem, senders, receivers);
    }
    else
    {
      NautilusToolbox.logError("Failed to call resendNewNotification because no modules were found based on specified source type",
                               null);
    }
  }

  /**
   * For an existing item, the request is validated and the actors are added or appended. For a
   * missing item, the call behaves as a plain add, which runs its own validation. A null item or
   * source id does nothing; any failure becomes a NotificationException with the update message
   * key.
   */
  @Override
  public void addOrAppendActors(DiscoverableItem discoverableItem, NotificationActors senders,
                                NotificationActors receivers,
                                DiscoverableItem.RecipientDeletionPolicy recipientDeletionPolicy,
                                boolean resendIfRecipientExists)
  {
    try
    {
      if (discoverableItem != null)
      {
        SourceId sourceId = discoverableItem.getSourceId();
        if (sourceId != null)
        {
          NotificationItem existingItem = _notificationManager.getNotification(discoverableItem.getSourceId(), false);
          if (existingItem != null)
          {
            if (checkValidAddItemRequest(discoverableItem))
            {
              processAddOrAppendActors(existingItem, discoverableItem, senders, receivers, recipientDeletionPolicy, resendIfRecipientExists);
            }
          }
          else
          {
            // act like an add
            if (discoverableItem instanceof SchedulableItem)
            {
              addScheduledNotification((SchedulableItem) discoverableItem,
                                       senders,
                                       receivers,
                                       recipientDeletionPolicy);
            }
            else if (discoverableItem instanceof AvailableItem)
            {
              addAvailableNotification((AvailableItem) discoverableItem,
                                       senders,
                                       receivers,
                                       recipientDeletionPolicy);
            }
          }
        }
      }
    }
    catch (Exception e)
    {
      handleError(e, UPDATE_NOTIFICATION_ERROR_MSG_KEY);
    }

  }

  /**
   * The deletion policy picks the actor operation, and resendIfRecipientExists is passed to the
   * store with the pending data.
   */
  private void processAddOrAppendActors(NotificationItem item, DiscoverableItem discoverable,
                                        NotificationActors senders, NotificationActors receivers,
                                        DiscoverableItem.RecipientDeletionPolicy recipientDeletionPolicy,
                                        boolean resendIfRecipientExists)
  {
    NotificationItemComposite composite =
      getNotificationItemComposite(item, discoverable, senders, receivers,
                                   recipientDeletionPolicy);

    // without a deletion policy the actors are only added, otherwise appended
    if (DiscoverableItem.RecipientDeletionPolicy.NONE.equals(recipientDeletionPolicy))
    {
      composite.setActorOperation(NotificationItemComposite.ActorOperation.ADD_NEW);
    }
    else
    {
      composite.setActorOperation(NotificationItemComposite.ActorOperation.APPEND);
    }

    _notificationManager.addPendingData(composite, resendIfRecipientExists);
  }

  /**
   * Delegates to the store manager; failures become a NotificationException with the update
   * message key.
   */
  @Override
  public void deleteOverridenRecipients(SourceId sourceId, Set<Id> senderUserIds, Set<Id> receiverUserIds,
                                        DiscoverableItem.RecipientDeletionPolicy replacementPolicy)
  {
    try
    {
      _notificationManager.deleteOverridenRecipients(sourceId,
                                                     senderUserIds,
                                                     receiverUserIds,
                                                     replacementPolicy);
    }
    catch (Exception e)
    {
      handleError(e, UPDATE_NOTIFICATION_ERROR_MSG_KEY);
    }

  }

  /**
   * Passes straight to the store manager without logging or error conversion.
   */
  @Override
  public void removeRecipientsBySourceIdAndUserId(SourceId sourceId, Id userId, Boolean isNotificationImportant)
  {
    _notificationManager.removeRecipientsBySourceIdAndUserId(sourceId,
                                                             userId,
                                                             isNotificationImportant);
  }

  /**
   * The course check runs only when a course id is set and the blitz type is not ENROLLMENT;
   * enrollment blitzes check each course later while processing. A missing or unavailable course
   * is logged and the blitz is not scheduled.
   */
  @Override
  public void initiateNotificationBlitz(NautilusBlitzConfig blitzConfig) throws Exception
  {
    NautilusToolbox.assertNotNull(blitzConfig, NautilusBlitzConfig.class.getSimpleName());

    NautilusToolbox.logInfo("Class: DiscoveryManagerImpl, Method: initiateNotificationBlitz.  Preparing to schedule "
                            + blitzConfig.getSourceName()
                            + " Blitz.");
    boolean doBlitz = true;

    Course course = null;

    // only blitz courses that exist and are available
    if (StringUtil.notEmpty(blitzConfig.getCourseId())
        && !blitzConfig.getBlitzDataType().equals(BlitzDataType.ENROLLMENT.getName()))
    {
      Id courseId = Id.generateId(Course.DATA_TYPE, blitzConfig.getCourseId());

      try
      {
        course = _courseManager.getCourse(courseId);
        doBlitz = course.getIsAvailable();
      }
      catch (KeyNotFoundException e)
      {
        doBlitz = false;
      }

      if (!doBlitz)
      {
        // When the course could not be loaded, the log falls back to the external form of the
        // generated id.
        String courseIdStr = (null == course) ? courseId.toExternalString() : course.getCourseId();

        NautilusToolbox.logInfo("Class: DiscoveryManagerImpl, Method: initiateNotificationBlitz.  Terminate processing for "
                                + blitzConfig.getSourceName()
                                + " Notifications because the course: "
                                + courseIdStr + " is unavailable.");
      }
    }

    if (doBlitz)
    {
      NautilusQueueScheduler.scheduleBlitz(blitzConfig);
    }
  }

  /**
   * Runs the blitz inside AccessController.doPrivileged. Checked exceptions from the action reach
   * the caller wrapped in PrivilegedActionException, while unchecked ones are thrown directly.
   */
  @Override
  public void processNotificationBlitz(final NautilusBlitzConfig config) throws Exception
  {

    AccessController.doPrivileged(new PrivilegedExceptionAction<Object>()
    {
      @Override
      public Object run() throws Exception
      {
        privilegedProcessNotificationBlitz(config);
        return null;
      }
    });
  }

  /**
   * Validates the config, runs the enrollment or content blitz, then posts the blitz email and
   * clears the task id. An unknown data type name fails the null assertion. An enum value with no
   * case processes nothing but still posts the email and clears the id.
   */
  private void privilegedProcessNotificationBlitz(NautilusBlitzConfig config) throws Exception
  {
    NautilusToolbox.assertNotNull(config, NautilusBlitzConfig.class.getSimpleName());
    NautilusToolbox.assertParam(StringUtil.notEmpty(config.getAllCourseIds()), "courseId(s)", "Invalid course id(s)");
    NautilusToolbox.assertParam(StringUtil.notEmpty(config.getBlitzDataType()),
                                "blitzDataType",
                                "Invalid blitz data type");
    BlitzDataType blitzDataType = BlitzDataType.fromName(config.getBlitzDataType());
    NautilusToolbox.assertNotNull(blitzDataType, BlitzDataType.class.getSimpleName());

    String taskId = config.getTaskId();
    // NOTIFIED is the status for every recipient the blitz creates, both in delta enrollment and
    // in content adds.
    NotificationItemRecipient.Status status = NotificationItemRecipient.Status.NOTIFIED;

    switch (blitzDataType)
    {
      case ENROLLMENT:
        processEnrollmentBlitz(blitzDataType, config, taskId, status);
        break;
      case CONTENT:
      case CONTENT_AND_ENROLLMENT:
        processContentBlitz(blitzDataType, config, taskId, status);
        break;
      default:
        break;
    }

    // post the blitz email after the blitz
    _distributionManager.postBlitzEmail(taskId, config.getCheckUserSettings());
    // clear the uuid
    _notificationManager.clearUUID(taskId);
  }

  /**
   * Goes through every course id in the config. Missing or unavailable courses are skipped with a
   * log. A delta enrollment runs only for a course that already has first-level notifications, so
   * a course with none gets no enrollment work here. An exception is logged and rethrown, which
   * stops the remaining courses.
   */
  private void processEnrollmentBlitz(BlitzDataType blitzType, NautilusBlitzConfig config,
                                      String taskId, NotificationItemRecipient.Status status) throws Exception
  {
    NautilusToolbox.assertParam(blitzType.equals(BlitzDataType.ENROLLMENT),
                                "blitzType",
                                "Invalid blitzType");

    // With notifications disabled globally, no course is touched and the method returns quietly.
    if (!_notificationManager.isNotificationsEnabled())
    {
      return;
    }

    Set<String> courseIdSet = config.getCourseIdsSet();
    Course course;

    try
    {
      for (String strCourseId : courseIdSet)
      {
        Id courseId = Id.generateId(Course.DATA_TYPE, strCourseId);

        try
        {
          course = _courseManager.getCourse(courseId);
        }
        catch (KeyNotFoundException e)
        {
          course = null;
        }

        if (course != null && course.getIsAvailable())
        {
          Map<String, Map<String, SourceId>> sourceTypeToSourceIdMap =
            _notificationManager.loadSourceIdsForFirstLevelNotificationsByCourseId(courseId);
          boolean isFullBlitz = (sourceTypeToSourceIdMap == null || sourceTypeToSourceIdMap.size() == 0);
          if (!isFullBlitz)
          {
            NautilusToolbox.logInfo("Processing Enrollment Blitz for course: " + strCourseId);
            _notificationManager.deltaEnrollmentBlitz(courseId, taskId, status);
          }
        }
        else
        {
          NautilusToolbox.logInfo("Did not processing Enrollment Blitz for course: "
                                  + strCourseId + ", because the course is unavailable.");
        }
      }
    }
    catch (Exception e)
    {
      NautilusToolbox.logInfo("Error occurred during processing Enrollment Blitz in InternalDiscoveryManager");
      throw e;
    }
  }

  /**
   * Works on the single course from config.getCourseId. When the course has no first-level
   * notifications, or only the "CR" source type, the blitz counts as full and modules generate
   * VIRGIN startup notifications; otherwise they generate MIDSTREAM ones. A course that is not
   * found raises KeyNotFoundException, which is logged and rethrown.
   */
  private void processContentBlitz(BlitzDataType blitzType, NautilusBlitzConfig config,
                                   String taskId, NotificationItemRecipient.Status status) throws Exception
  {
    NautilusToolbox.assertParam(blitzType.equals(BlitzDataType.CONTENT)
                                || blitzType.equals(BlitzDataType.CONTENT_AND_ENROLLMENT),
                                "blitzType",
                                "Invalid blitzType");

    try
    {
      if (!_notificationManager.isNotificationsEnabled())
      {
        return;
      }

      Id courseId = Id.generateId(Course.DATA_TYPE, config.getCourseId());

      Course course = _courseManager.getCourse(courseId);
      if (course.getIsAvailable())
      {
        NautilusToolbox.logInfo("Class: DiscoveryManagerImpl, Method: processContentBlitz. Starting Content blitz for course with id: "
                                + config.getCourseId());

        Map<String, Map<String, SourceId>> sourceTypeToSourceIdMap =
          _notificationManager.loadSourceIdsForFirstLevelNotificationsByCourseId(courseId);

        // Example: a map holding only "CR" makes both flags true; an empty map makes only
        // isFullBlitz true; two source types make both false.
        boolean isOnlyCourseAvailable =
          sourceTypeToSourceIdMap.size() == 1 && sourceTypeToSourceIdMap.containsKey("CR");
        boolean isFullBlitz = (sourceTypeToSourceIdMap.size() == 0 || isOnlyCourseAvailable);

        // have to handle the case where only a course exists, but has no items
        // in it
        if (blitzType.equals(BlitzDataType.CONTENT_AND_ENROLLMENT))
        {
          // Delta enrollment is skipped only for an empty map; it runs for the "CR"-only case and
          // for any partial course.
          if (!isFullBlitz || isOnlyCourseAvailable)
          {
            _notificationManager.deltaEnrollmentBlitz(courseId, taskId, status);
          }
        }

        // iterate through modules and generate the startup notifications
        Collection<DiscoverableModule> availableModules = DiscoverableModuleFactory.Default.getModules();

        for (DiscoverableModule module : availableModules)
        {
          // exclude the first level notifications that already exist for this module
          Map<String, SourceId> existingNotifications =
                                                       sourceTypeToSourceIdMap.get(module.getSourceInfo().getType());
          // The exclusions are the keys of this module's inner map, so notifications the course
          // already has are not generated again.
          Set<String> excludeNotifications =
                                             existingNotifications == null || existingNotifications.size() == 0 ? EMPTY_NOTIFICATION_EXCLUSIONS
                                                                                                               : existingNotifications.keySet();

          List<NotificationRegistrationInfo> notifications =
                                                             module.generateStartupNotifications(courseId,
                                                                                                 isFullBlitz ? DiscoverableModule.StartupType.VIRGIN
                                                                                                            : DiscoverableModule.StartupType.MIDSTREAM,
                                                                                                 excludeNotifications);
          if (notifications != null && notifications.size() > 0)
          {
            for (NotificationRegistrationInfo info : notifications)
            {
              DiscoverableItem discoverable = info.getNotification();
              NotificationItem item;

              // Any discoverable that is not an AvailableItem is cast to SchedulableItem.
              if (discoverable instanceof AvailableItem)
              {
                item =
                       createNotificationItem((AvailableItem) discoverable,
                                              info.getSenders(),
                                              info.getReceivers());
              }
              else
              {
                item = createNotificationItem((SchedulableItem) discoverable);
              }

              // Each item is added with deletion policy NONE, the task id as UUID and NOTIFIED
              // status. Errors inside processAddRequest's try are only logged, so one failing item
              // does not stop the loop.
              processAddRequest(item,
                                discoverable,
                                info.getSenders(),
                                info.getReceivers(),
                                DiscoverableItem.RecipientDeletionPolicy.NONE,
                                taskId,
                                status);
            }
          }
        }
      }
    }
    catch (Exception e)
    {
      NautilusToolbox.logError("Error occurred during processing Content Blitz in InternalDiscoveryManager for course: "
                               + config.getCourseId(), e);
      throw e;
    }
  }

  /**
   * Defers to the item's module and returns true when no module is registered for its source type.
   */
  @Override
  public boolean checkIfUserReallyCares(Id userId, ExtendedNotificationItem item)
  {
    DiscoverableModule dm = getDiscoverableModule(item.getSourceType());
    if (dm != null)
    {
      return dm.checkIfUserReallyCares(userId, item);
    }

    return true;
  }

  /**
   * Defers to the item's module and allows viewing when no module is registered for its source
   * type.
   */
  @Override
  public boolean checkIfToolAllowsViewing(Id userId, ExtendedNotificationItem item)
  {
    DiscoverableModule dm = getDiscoverableModule(item.getSourceType());
    if (dm != null)
    {
      return dm.checkIfToolAllowsViewing(userId, item);
    }

    return true;
  }

  /**
   * Returns null, not an empty list, when no module is registered for the item's source type.
   */
  @Override
  public List<Id> getSelectiveRecipients(Id userId, NotificationItem item)
  {
    DiscoverableModule dm = getDiscoverableModule(item.getSourceType());
    if (dm != null)
    {
      return dm.getSelectiveRecipients(userId, item);
    }

    return null;
  }

  /**
   * Returns the first module key, in map iteration order, whose module supports the item's linked
   * tool. A null item, an empty handle or no match gives the empty string.
   */
  @Override
  public String getSourceTypeForScoreProvider(ScoreProviderTool.GradableItemInfo item)
  {
    String sourceType = "";

    if (item != null && StringUtil.notEmpty(item.getScoreProviderHandle()))
    {
      Map<String, DiscoverableModule> moduleMap = getCachedModulesMap();
      Iterator<Map.Entry<String, DiscoverableModule>> iterator = moduleMap.entrySet().iterator();

      // iterate over each module to find the tool that has the scoreProvider
      // the specified item is from
      while (iterator.hasNext())
      {
        Map.Entry<String, DiscoverableModule> entry = iterator.next();
        DiscoverableModule value = entry.getValue();

        if (value.supportsLinkedTool(item))
        {
          sourceType = entry.getKey();
          break;
        }
      }
    }

    return sourceType;
  }

  /**
   * The parent id is converted to its id-and-data-type string. The user id must be non-null for
   * the log line, and store failures are not converted.
   */
  @Override
  public void removeRecipientsByParentIdSourceTypeAndUserId(Id parentId, String sourceType,
                                                                    Id userId,
                                                                    boolean isNotificationImportant)
  {
    NautilusToolbox.logInfo("Class: DiscoveryManagerImpl, Method: removeRecipientsByParentIdSourceTypeAndUserId.  Removing by parent: "
                            + BaseSourceId.getIdAndDataType(parentId)
                            + ", source type: "
                            + sourceType
                            + ", and user id: "
                            + userId.toExternalString());
    _notificationManager.removeRecipientsByParentIdSourceTypeAndUserId(BaseSourceId.getIdAndDataType(parentId),
                                                                          sourceType,
                                                                          userId,
                                  isNotificationImportant);
  }
}
