package blackboard.platform.gradebook2.impl;

import blackboard.data.content.Content;
import blackboard.data.course.CourseMembership;
import blackboard.data.discussionboard.Forum;
import blackboard.data.gradebook.ScoreProviderStrings;
import blackboard.data.navigation.CourseNavigationApplicationType;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.gradebook.impl.GradebookUrlUtil;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.course.CourseEnrollmentManagerFactory;
import blackboard.platform.discussionboard.DiscussionGradeHelper;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.AttemptStatus;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradeDetail;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.platform.gradebook2.GradebookType;
import blackboard.platform.gradebook2.GradingPeriod;
import blackboard.platform.gradebook2.GroupAttempt;
import blackboard.platform.gradebook2.ScoreProviderHelper;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.nautilus.AvailableItem;
import blackboard.platform.nautilus.BaseDiscoverableModule;
import blackboard.platform.nautilus.BaseSourceId;
import blackboard.platform.nautilus.DiscoverableItem;
import blackboard.platform.nautilus.DiscoverableModule;
import blackboard.platform.nautilus.DiscoverableModuleCharacteristics;
import blackboard.platform.nautilus.MessageBolus;
import blackboard.platform.nautilus.NotificationEventInfo;
import blackboard.platform.nautilus.NotificationRegistrationInfo;
import blackboard.platform.nautilus.SchedulableItem;
import blackboard.platform.nautilus.SimpleNotificationItem;
import blackboard.platform.nautilus.SourceId;
import blackboard.platform.nautilus.internal.NautilusAction;
import blackboard.platform.nautilus.internal.NautilusEvent;
import blackboard.platform.nautilus.internal.NautilusSource;
import blackboard.platform.nautilus.internal.NotificationItemRecipient;
import blackboard.platform.nautilus.service.DiscoveryManager;
import blackboard.platform.nautilus.service.DiscoveryManagerFactory;
import blackboard.platform.nautilus.service.NautilusUtils;
import blackboard.platform.nautilus.service.NotificationActors;
import blackboard.platform.nautilus.service.impl.NautilusToolbox;
import blackboard.portal.view.FramesetUtil;
import blackboard.util.StringUtil;

import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;

/**
 * The Nautilus Grade Column module.
 * 
 */
public class NautilusGradeColumnModule extends BaseDiscoverableModule implements GradeEventHandler
{
  /**
   * Source Type constant for the module
   */
  public static final String NAUTILUS_SOURCE_TYPE = "GB";

  /**
   * Bundle used for message strings.
   */
  public static final String BUNDLE_NAME = "gradebook2";

  /**
   * Event constant for column due
   */
  public static final String COLUMN_DUE_EVENT = "DUE";

  /**
   * Event constant for column overdue
   */
  public static final String COLUMN_OVERDUE_EVENT = "OVERDUE";

  /**
   * Event constant for a grade attempt detail (the individual grading events
   * that an instructor performs)
   */
  public static final String ATTEMPT_GRADE_UPDATED_EVENT = "GB_ATT_UPDATED";

  /**
   * Event constant for a manual grade (grade details not tied to any attempt)
   */
  public static final String MANUAL_GRADE_UPDATED_EVENT = "GB_GRA_UPDATED";

  /**
   * Event constant for a cleared grade
   */
  public static final String GRADE_CLEARED_EVENT = "GB_GRA_CLEARED";

  public static final String NEEDS_RECONCILIATION_EVENT = "GB_NEEDS_RECON";

  /**
   * Flag passed when removing recipients so that GB notifications are not
   * marked as 'important.'
   */
  private static final Boolean IMPORTANT_IND_FOR_GB_EVENTS = Boolean.FALSE;

  /**
   * The parent tool for this module
   */
  public static final CourseNavigationApplicationType PARENT_TOOL = CourseNavigationApplicationType.STUDENT_GRADEBOOK;

  private static final NautilusSource SOURCE_INFO = new NautilusSource(NAUTILUS_SOURCE_TYPE, "module.name", PARENT_TOOL);

  // Action defs
  private static final NautilusAction VIEW_MYGRADE_ACTION = new NautilusAction("VMA", "action.viewMyGrade", NautilusAction.ActionKind.NAVIGATE);
  private static final NautilusAction GRADE_OVERDUE_COLUMN_ACTION = new NautilusAction("GOC", "action.gradeOverDueColumn", NautilusAction.ActionKind.NAVIGATE);
  private static final NautilusAction NEEDS_RECONCILIATION_ACTION = new NautilusAction("VRA", "action.needsReconciliation", NautilusAction.ActionKind.NAVIGATE);

  // Populated lazily
  private static DiscoverableModuleCharacteristics CHARACTERISTICS = null;

  public NautilusGradeColumnModule()
  {
  }

  public synchronized DiscoverableModuleCharacteristics getCharacteristics()
  {
    // The characteristics are built once, under this method's lock, from the message bundle. Later
    // calls reuse the same instance.
    if (CHARACTERISTICS == null) {
      CHARACTERISTICS = new DiscoverableModuleCharacteristics(loadEvents());
    }
    return CHARACTERISTICS;
  }

  /**
   * Not supported by this module; always returns null.
   */
  public BaseSourceId getBaseSourceId(SimpleNotificationItem notification)
  {
    return null;
  }

  public String getSourceUrl(SourceId id, Id recipientCourseId, Id instructorId)
  {
    String eventType = id.getEventType();
    String returnUrl = null;
    // A reconciliation notification links to the reconcile page for its column. Every other event
    // type links to My Grades in the default tab.
    if (NEEDS_RECONCILIATION_EVENT.equals(eventType)) {
      String sourceIdAsString = id.getSourceIdString();
      returnUrl = getNeedsReconciliationUrl(sourceIdAsString, recipientCourseId);
    } else {
      returnUrl = FramesetUtil.getDefaultTabUrl(GradebookUrlUtil.getMyGradesUrl(recipientCourseId));
    }
    return returnUrl;
  }

  public String getResourceBundleForNautilusMessages()
  {
    return BUNDLE_NAME;
  }

  /**
   * Returns the Nautilus Source Info object for this module
   *
   * @return
   */
  public NautilusSource getSourceInfo()
  {
    return SOURCE_INFO;
  }

  public void resendNewNotification(SimpleNotificationItem notification, NotificationActors senders, NotificationActors receivers)
  {
  }

  /**
   * Updates an existing notification; does nothing for this module.
   *
   * @param existingNotification
   * @param newNotification
   */
  public void updateNotification(SimpleNotificationItem existingNotification, SimpleNotificationItem newNotification)
  {
  }

  public String handleActorAction(SourceId sourceId, Id actorId, String actionId)
  {
    throw new RuntimeException("NautilusGradeColumn.handleActorAction not implemented");
  }

  public String handleNotificationAction(NotificationEventInfo republishInfo, NotificationItemRecipient.Type recipientType, String actionId)
  {
    // actionId must not be null. An unknown key returns null.
    if (actionId.equals(VIEW_MYGRADE_ACTION.getActionKey())) {
      return GradebookUrlUtil.getMyGradesUrl(republishInfo.getCourseId(), "portal");
    } else if (actionId.equals(GRADE_OVERDUE_COLUMN_ACTION.getActionKey())) {
      return NautilusUtils.getGradeCenterUrl(republishInfo.getCourseId(), false);
    } else if (actionId.equals(NEEDS_RECONCILIATION_ACTION.getActionKey())) {
      String sourceId = republishInfo.getSourceId();
      Id courseId = republishInfo.getCourseId();
      return getNeedsReconciliationUrl(sourceId, courseId);
    }
    return null;
  }

  private String getNeedsReconciliationUrl(String sourceIdAsString, Id courseId)
  {
    // The gradable item's pk1 is read out of the source id string. This works because the
    // reconciliation source uses the column id as its pk1.
    String gradableItemIdStr = BaseSourceId.getPk1ExternalString(sourceIdAsString);
    Id gradableItemId = Id.toId(GradableItem.DATA_TYPE, gradableItemIdStr);

    return NautilusUtils.getNeedsReconciliationUrl(courseId, gradableItemId, false);
  }

  public List<NotificationRegistrationInfo> generateStartupNotifications(Id courseId, DiscoverableModule.StartupType startupType, Set<String> existingNotifications)
  {

    List<NotificationRegistrationInfo> notifications = null;
    // An invalid course id is a caller error, so it is thrown rather than logged.
    if (!Id.isValid(courseId)) {
      throw new IllegalArgumentException(
          "Invalid course id passed in to generateStartupNotifications in NautilusGradeColumnodule");
    }
    try {
      GradableItemDAO gradableItemDAO = GradableItemDAO.get();
      // get all gradable items for the course passed in
      List<GradableItem> gradableItemList = gradableItemDAO
          .getGradableItemByCourse(courseId, true, true, true);
      if (null != gradableItemList && gradableItemList.size() > 0) {
        // create the notifications
        notifications = new ArrayList<NotificationRegistrationInfo>();
        UserDbLoader userLoader = UserDbLoader.Default
            .getInstance();
        // Startup notifications are owned by the user named "administrator". That user must exist,
        // or the dereference below fails.
        User ownerUser = userLoader
            .loadByUserName("administrator");
        Id ownerId = ownerUser.getId();
        for (GradableItem gradableItem : gradableItemList) {
          // Columns that already have a notification, keyed by id and data type, are skipped so
          // that a restart does not duplicate them.
          if (!existingNotifications.contains(BaseSourceId
              .getIdAndDataType(gradableItem.getId()))) {
            /**
             * due event notifications
             */
            // create the schedulable item
            SchedulableItem schedulable = populateSchedulableItemForColumn(
                gradableItem, ownerId);
            // get senders and receivers
            NotificationActors senders = getSendersForDueEvent(gradableItem
                .getDueDate());
            // The receivers are computed for this course and this column during a resend.
            NotificationActors receivers = getReceiversForDueEventDuringResend(
                courseId, gradableItem.getId());
            NotificationRegistrationInfo dueNotification = new NotificationRegistrationInfo(
                schedulable, senders, receivers);
            // add the notification to the list
            notifications.add(dueNotification);
          }
        }
      }
    } catch (PersistenceException pe) {
      // Persistence failures are logged and the method returns null, so one bad course does not
      // stop startup.
      NautilusToolbox.logError(
          "Error in generateStartupNotifications for Grade Column.", pe);
    }
    // Returns null, not an empty list, when the course has no gradable items or when loading them
    // fails.
    return notifications;
  }

  /**
   * Method to return the parent tool type for this Nautilus Module
   *
   * @return - CourseNavigationApplicationType
   */
  public CourseNavigationApplicationType getParentTool()
  {
    return PARENT_TOOL;
  }

  /**
   * Create, update or delete the notification for the grade column
   * 
   */
  public void gradeableItemSaved(GradableItem gradeItem, boolean isNewItem, GradableItem oldGradeItem)
  {
    try {
      boolean removeNotification = false;
      // A column without a persisted id cannot be keyed as a source, so there is nothing to
      // create, update or delete.
      if (gradeItem == null || gradeItem.getId() == null || !gradeItem.getId().getIsSet()) {
        return;
      }
      // A graded forum that is unavailable must not advertise its column. The flag set below
      // suppresses creation and deletes any existing notification.
      Forum forum = DiscussionGradeHelper.loadGradedForum(gradeItem);
      if (null != forum) {
        if (!forum.getIsAvailable()) {
          removeNotification = true;
        }
      }

      // A new grade item is being saved
      if (isNewItem || oldGradeItem == null) {
        // A new column whose forum is unavailable gets no notification at all.
        if (removeNotification) {
          // graded forum is not available
          return;
        }
        // If it is new item, add new notification, and exit.
        addGradeColumnNotification(gradeItem);
        return;
      }

      // Bail if this is a new item
      if (isNewItem || oldGradeItem == null) {
        return;
      }

      // First check if there is already an existing notification
      SourceId srcId = getGradeColumnSourceId(gradeItem);
      // This lookup returns null both when no notification exists and when the lookup fails. The
      // branches below treat both cases as "no notification".
      DiscoverableItem existingNotification = getNotification(srcId);

      // If the graded forum is unavailable, remove notifications
      if (!removeNotification) {
        // Check for changes
        boolean newVisible = gradeItem.isVisibleToStudents();
        Calendar newDueDate = gradeItem.getDueDate();
        boolean oldVisible = oldGradeItem.isVisibleToStudents();
        Calendar oldDueDate = oldGradeItem.getDueDate();

        // If the item is tied to content, update it by transferring it to the tool
        if (oldGradeItem.getCourseContentId() != null && oldGradeItem.getCourseContentId().getIsSet()) {
          // Content-backed columns are owned by their tool, so title and due-date changes go
          // through the tool path. The visibility change is still applied before returning.
          updateGradeColumnByTool(oldGradeItem, gradeItem);
          updateVisibleToStudentFlag(oldGradeItem, gradeItem);
          return;
        }

        // Otherwise, continue with the setup of updating GradeColumn
        // If there is already an existing notification, update it with the new
        // values
        if (oldDueDate != null && oldVisible && newDueDate != null && newVisible && existingNotification != null) {
          // An update is attempted only when both the old and the new state qualify for a DUE
          // notification and one already exists. Every other combination adds, deletes or leaves
          // it alone.
          updateGradeColumnNotification(oldGradeItem, gradeItem);
        } else {
          // If new due date exists AND no existing notification
          if (newDueDate != null && newVisible && existingNotification == null) {
            addGradeColumnNotification(gradeItem);
          } else {
            // If the due date was removed, remove the notification.
            if (oldDueDate != null && newDueDate == null && existingNotification != null) {
              // Deletion happens only when a due date existed and was removed. A column that never
              // had one is left untouched.
              deleteGradeColumnNotification(gradeItem);
            }
          }

          // If the setting for student-visibility of the column changed to false,
          // we need to remove recipient statuses (but the item itself remains)
          if (oldVisible && !newVisible) {
            // Hiding the column removes the students' recipient statuses, but the column's own DUE
            // item remains.
            updateVisibleToStudentFlag(oldGradeItem, gradeItem);
          }

        }
      } else {
        // The graded forum is unavailable: remove any existing notification.
         if (existingNotification != null) {
           // An unavailable forum wins over any due-date or visibility change.
           deleteGradeColumnNotification(gradeItem);
        }
      }

    } catch (Exception e) {
      StringBuilder message = new StringBuilder();
      message.append("Error adding/updating/deleting notification for a gradeable item saved event : [");
      message.append("gradeItem: " + gradeItem);
      message.append("; oldGradeItem: " + oldGradeItem);
      message.append("; courseId: " + gradeItem.getCourseId().toExternalString());
      message.append("; isNewItem: " + isNewItem);
      message.append("]");
      NautilusToolbox.logError(message.toString(), e);
    }
  }

  /**
   * Handles a changed grade for an AttemptDetail.
   *
   * @param gradableItem
   * @param attempt
   * @param courseUser
   * @param grade
   * @param autoGrade is this grade change from an automated process ? (if true, remove any existing notifications
   *                  of the owner for this column first)
   */
  public void gradeAttemptChanged(GradableItem gradableItem, AttemptDetail attempt,
                                  CourseMembership courseUser, GradeDetail grade, boolean autoGrade)
  {
    try {
      // if the item does not exist, it was probably deleted before the user
      // experienced this event.
      if (gradableItem == null || attempt == null) {
        return;
      }

      if (!canCreateGradeChangeNotifications(gradableItem)) {
        return;
      }
      // If the grade is an automatic grade, remove any existing notifications.
      if (autoGrade) {
        // Automated grading first drops this user's existing GB notifications for the column, so
        // the new result replaces them rather than adding to them.
        removeBySourceIdAndOwner(gradableItem.getId(), courseUser.getUserId());
      }
      if (gradableItem.isVisibleToStudents()) {
        if (attemptIsOkToSendNotificationsFor(gradableItem, attempt)) {
          NotificationActors receivers = getActors(attempt, courseUser, false);
          // REPLACE_RELATED lets a newer attempt's grade supersede the earlier notifications for
          // the same student.
          handleGradeChanged(gradableItem, attempt.getId(), grade.getId(), ATTEMPT_GRADE_UPDATED_EVENT, receivers,
                  DiscoverableItem.RecipientDeletionPolicy.REPLACE_RELATED, null);
        }
      } else {
        // if here with a not-visible item, make sure any orphaned recipients are cleaned up.
        handleReplaceRecipients(gradableItem, attempt.getId(), grade.getId(), ATTEMPT_GRADE_UPDATED_EVENT, courseUser,
                DiscoverableItem.RecipientDeletionPolicy.REPLACE_RELATED);
      }
      // Also remove the recipient status of the student for this column.
      removeParentForManualColumns(gradableItem, courseUser.getUserId());
    } catch (Exception e) {
      StringBuilder message = new StringBuilder();
      message.append("Error creating Attempt Grade Updated notification : [");
      message.append("gradeItem: " + gradableItem);
      message.append("; attempt: " + attempt);
      message.append("; courseId: " + gradableItem.getCourseId().toExternalString());
      message.append("; courseUser: " + courseUser.getUserId().toExternalString());
      message.append("; grade: " + grade);
      message.append("; autoGrade: " + autoGrade);
      message.append("]");
      NautilusToolbox.logError(message.toString(), e);
    }
  }

  private boolean attemptIsOkToSendNotificationsFor(GradableItem gradableItem, AttemptDetail attempt)
  {
    // A delegated-grading column notifies only for attempts that carry a reconciliation mode. In
    // every case the attempt must be either COMPLETED or a clear attempt, so in-progress attempts
    // never produce a notification.
    return (!gradableItem.isDelegatedGrading() || attempt.getReconciliationMode() != null) && (AttemptStatus.COMPLETED.equals(attempt.getStatus()) || GradebookManagerFactory.getAttemptManager().isClearAttempt(attempt));
  }

  /**
   * Handles a changed manual grade for a user.
   *
   * @param gradableItem
   * @param grade
   * @param courseUser
   */
  public void gradeDetailChanged(GradableItem gradableItem, GradeDetail grade, CourseMembership courseUser)
  {
    // Manual grades notify only for visible columns that have a grade. Otherwise the method does
    // nothing and does not clean up.
    if (gradableItem != null && grade != null && gradableItem.isVisibleToStudents()) {
      try {
        // Survey columns and providers that disallow grade notifications are excluded here.
        if (!canCreateGradeChangeNotifications(gradableItem)) {
          return;
        }
        Id receiverEntityId = gradableItem.getId();
        // make sure under-article versus under-column links work.
        if (gradableItem.getCourseContentId() != null && gradableItem.getCourseContentId().getIsSet()) {
          // A column tied to content keys the recipient on the grade detail id rather than the
          // column id. This keeps links from the content item and links from the column apart, so
          // each resolves on its own.
          receiverEntityId = grade.getId();
        }
        handleGradeChanged(gradableItem, receiverEntityId, grade.getId(), MANUAL_GRADE_UPDATED_EVENT,
                NotificationActors.createUser(courseUser.getUserId(), null), DiscoverableItem.RecipientDeletionPolicy.NONE, null);
        // Also remove the recipient status of the student for this column.
        removeParentForManualColumns(gradableItem, courseUser.getUserId());
      } catch (Exception e) {
        StringBuilder message = new StringBuilder();
        message.append("Error creating grade detail changed notification : [");
        message.append("gradableItem: " + gradableItem);
        message.append("; courseId: " + gradableItem.getCourseId().toExternalString());
        message.append("; grade: " + grade.getId().toExternalString());
        message.append("; courseUser: " + courseUser.getUserId().toExternalString());
        message.append("]");
        NautilusToolbox.logError(message.toString(), e);
      }
    }
  }

  /**
   * Create a notification for Markers that the newGradable Item needs reconciliation
   * @param gradableItem a GradableItem instance
   */
  public void createOrUpdateNeedsReconciliationNotification(GradableItem gradableItem)
  {
    // Only delegated-grading columns have reconcilers to notify.
    if (gradableItem == null || !gradableItem.isDelegatedGrading()) {
      return;
    }

    Id sourcePk1ForNautilus = gradableItem.getId();
    // The column id serves as both parent and source, which is what getNeedsReconciliationUrl
    // reads back later.
    SourceId sourceId = new SourceId(sourcePk1ForNautilus, sourcePk1ForNautilus,
        NAUTILUS_SOURCE_TYPE, NEEDS_RECONCILIATION_EVENT);

    Id courseId = gradableItem.getCourseId();
    AvailableItem availableItem = new AvailableItem(sourceId);
    availableItem.setTitle(gradableItem.getTitle());
    availableItem.setOriginatorUserId(null);
    availableItem.setCourseId(courseId);
    NotificationActors anonymousSenders = NotificationActors.createAnonymous();
    // The receivers are the reconcilers of this column's course, and the sender is anonymous.
    NotificationActors receivers = NotificationActors.createUsers(new ReconcilerHelper(courseId)
        .getReconcilerUserIdsWithinCourse());
    DiscoveryManager discoveryManager = DiscoveryManagerFactory.getInstance();
    discoveryManager.addAvailableNotification(availableItem, anonymousSenders,
        receivers, DiscoverableItem.RecipientDeletionPolicy.NONE);
  }

  /**
   * Delete a notification for Markers that implies that the Gradable Item no longer needs reconciliation
   * @param gradableItem a GradableItem instance
   */
  public void deleteNeedsReconciliationNotification(GradableItem gradableItem)
  {
    // The check mirrors the create path, so a non-delegated column is never looked up.
    if (gradableItem == null || !gradableItem.isDelegatedGrading()) {
      return;
    }

    Id sourcePk1ForNautilus = gradableItem.getId();
    SourceId sourceId = new SourceId(sourcePk1ForNautilus, sourcePk1ForNautilus, NAUTILUS_SOURCE_TYPE,
        NEEDS_RECONCILIATION_EVENT);

    deleteNotification(sourceId);
  }


  /**
   * Processes the notifications for a cleared individual attempt.
   *
   * @param gradableItem
   */
  public void attemptCleared(GradableItem gradableItem, Id attemptId,
                             CourseMembership courseUser, boolean hasAttemptsRemaining)
  {
    try {
      // Nothing is done when grade-change notifications are not allowed for this column.
      if (canCreateGradeChangeNotifications(gradableItem)) {
        NotificationActors receivers = NotificationActors.createUser(courseUser.getUserId(), null);
        processClearAttempt(gradableItem, attemptId, receivers, courseUser, hasAttemptsRemaining);
      }
    } catch (Exception e) {
      StringBuilder message = new StringBuilder();
      message.append("Error processing Notification for clearing Individual Grades : [");
      message.append("gradableItem: ").append(gradableItem);
      message.append("; courseId: ").append(gradableItem.getCourseId().toExternalString());
      message.append("; attemptId: ").append(attemptId);
      message.append("; courseUser: ").append(courseUser.getUserId().toExternalString());
      message.append("; hasAttemptsRemaining: ").append(hasAttemptsRemaining);
      message.append("]");
      NautilusToolbox.logError(message.toString(), e);
    }
  }

  public void groupGradeAttemptChanged(GroupAttempt groupAttempt)
  {
    if (groupAttempt != null) {
      try {
        // if the item does not exist, it was probably deleted before the user
        // experienced this event.
        GradableItemDAO gradableItemDAO = GradableItemDAO.get();
        GradableItem gradeItem = gradableItemDAO.loadById(groupAttempt.getGradableItemId());

        // A column that no longer loads was deleted before this event arrived, so there is nothing
        // to do.
        if (gradeItem != null && canCreateGradeChangeNotifications(gradeItem)) {
          boolean visible = gradeItem.isVisibleToStudents();
          Id groupId = groupAttempt.getGroupId();

          AttemptDAO attemptDAO = AttemptDAO.get();
          Collection<AttemptDetail> attempts = attemptDAO.loadAttemptsByGroupAttempt(groupAttempt.getId());
          for (AttemptDetail attempt : attempts) {

            // Skip overridden attempts
            if (attempt.isOverride()) {
              continue;
            }

            // load up all the sources
            GradeDetailDAO gradeDetailDAO = GradeDetailDAO.get();
            GradeDetail gradeDetail = gradeDetailDAO.loadById(attempt.getGradeId());
            CourseMembershipDbLoader courseMemberShipLoader = CourseMembershipDbLoader.Default.getInstance();
            // Each attempt's grade detail is loaded to find its member, so every group member is
            // notified under their own membership.
            CourseMembership courseMember = courseMemberShipLoader.loadById(gradeDetail.getCourseUserId());
            if (visible) {
                if (attemptIsOkToSendNotificationsFor(gradeItem, attempt)) {
                  // The receivers are tied to the group id as well as the user, so the
                  // notification relates to the group attempt.
                  NotificationActors receivers = NotificationActors.createGroupUser(courseMember.getUserId(), groupId, null);
                  handleGradeChanged(gradeItem, attempt.getId(), attempt.getGradeId(), ATTEMPT_GRADE_UPDATED_EVENT, receivers,
                          DiscoverableItem.RecipientDeletionPolicy.REPLACE_RELATED, null);
                }
            } else {
              // if here with a not-visible item, make sure any orphaned recipients are cleaned up.  we always delete these receivers
              // because this column is no longer visible
              handleReplaceRecipients(gradeItem, attempt.getId(), attempt.getGradeId(), ATTEMPT_GRADE_UPDATED_EVENT, courseMember,
                      DiscoverableItem.RecipientDeletionPolicy.REPLACE_RELATED);
            }
          }
        }

      } catch (Exception e) {
        StringBuilder message = new StringBuilder();
        message.append("Error creating grade attempt changed notification : [");
        message.append("groupAttemptId: " + groupAttempt.getId().toExternalString());
        message.append("]");
        NautilusToolbox.logError(message.toString(), e);
      }
    }
  }

  /**
   * Processes the notifications for a cleared grade of an attempt.
   *
   * @param gradableItem
   * @param attemptDetailId
   * @param gradeDetailId
   * @param courseUser
   */
  public void gradeAttemptCleared(GradableItem gradableItem, Id attemptDetailId, Id gradeDetailId, CourseMembership courseUser)
  {
    // Bad input is logged rather than thrown, so grade clearing itself still completes.
    if (gradableItem == null || !Id.isValid(attemptDetailId) || courseUser == null) {
      String courseId = null == gradableItem ? null : gradableItem.getCourseId().toExternalString();
      String title = null == gradableItem ? null : gradableItem.getTitle();
      String userId = null == courseUser ? null : courseUser.getUserId().toExternalString();
      NautilusToolbox.logError("Invalid parameter for clearing Individual Grades for Grade Center Column: " +
                                      title + ", course id:  " + courseId + ", user id:  " + userId, null);
      return;
    }

    try {

      // Only continue if the gradebook is allowed to create grade change notifications
        if (!canCreateGradeChangeNotifications(gradableItem)) {
          return;
        }
        AttemptDAO attemptDAO = AttemptDAO.get();
        AttemptDetail attempt = attemptDAO.loadById(attemptDetailId);
        // Senders come from the attempt's user only, never from the whole group.
        NotificationActors senders = getActors(attempt, courseUser, false);
        processClearAttemptGrade(gradableItem, attemptDetailId, gradeDetailId, attempt.getGroupAttemptId(), senders , courseUser);

    } catch (Exception e) {
      StringBuilder message = new StringBuilder();
      message.append("Error processing Notification for clearing Individual Grades: [");
      message.append("gradableItem: ").append(gradableItem);
      message.append("; courseId: ").append(gradableItem.getCourseId().toExternalString());
      message.append("; gradeDetailId: ").append(gradeDetailId);
      message.append("; courseUser: ").append(courseUser.getUserId().toExternalString());
      message.append("]");
      NautilusToolbox.logError(message.toString(), e);
      NautilusToolbox.logError("Error processing Notification for clearing Individual Grades for Grade Center Column: " +
        gradableItem.getTitle() + ", course id:  " + gradableItem.getCourseId().toExternalString()
        + ", user id:  " + courseUser.getUserId().toExternalString(), e);
      // The failure is also passed on to the shared error handler after logging.
      handleError(e, "nautilus.update.notification.generic.error");
    }

  }

  /**
   * Processes the notifications for each individual attempt of a cleared group attempt.
   * Does nothing if individualAttempts is empty.
   *
   * @param gradeItem
   * @param groupAttempt
   * @param individualAttempts the other, individual members
   */
  public void groupAttemptCleared(GradableItem gradeItem, GroupAttempt groupAttempt, Collection<AttemptDetail> individualAttempts)
  {
    // Null input or no individual attempts means there is nothing to clear.
    if (gradeItem == null || groupAttempt == null || individualAttempts == null || individualAttempts.size() == 0) {
      return;
    }

    try {
      if (canCreateGradeChangeNotifications(gradeItem)) {
        Id groupId = groupAttempt.getGroupId();

        CourseMembershipDbLoader courseMemberLoader = CourseMembershipDbLoader.Default.getInstance();
        GradeDetailDAO gradeDetailDAO = GradeDetailDAO.get();
        AttemptDAO attemptDAO = AttemptDAO.get();

        for (AttemptDetail attempt : individualAttempts) {

          GradeDetail gradeDetail = gradeDetailDAO.loadById(attempt.getGradeId());
          CourseMembership courseMember = courseMemberLoader.loadById(gradeDetail.getCourseUserId());
          boolean hasAttemptsRemaining = false;
          try {
            // The attempts still stored for this grade decide whether the content is resent as
            // new. A persistence error is treated as "none left", which does trigger a resend.
            List<AttemptDetail> attemptsRemaining = attemptDAO.getAttemptsOrderedByDate(gradeDetail.getId());
            hasAttemptsRemaining = (attemptsRemaining != null && attemptsRemaining.size() > 0);
          } catch (PersistenceRuntimeException pre) {
            hasAttemptsRemaining = false;
          }

          NotificationActors receivers = NotificationActors.createGroupUser(courseMember.getUserId(), groupId, null);
          processClearAttempt(gradeItem, attempt.getId(), receivers, courseMember, hasAttemptsRemaining);
        }
      }
    } catch (Exception e) {
      StringBuilder message = new StringBuilder();
      message.append("Error processing Notification for clearing Group Grades and Attempts : [");
      message.append("gradableItem: " + gradeItem);
      message.append("; courseId: " + gradeItem.getCourseId().toExternalString());
      message.append("; groupAttempt: " + groupAttempt);
      message.append("; individualAttempts: (");
      for (AttemptDetail detail : individualAttempts) {
        message.append(detail.getId().toExternalString() + " : ");
      }
      message.append(")");
      message.append("]");
      NautilusToolbox.logError(message.toString(), e);
    }

  }

  /**
   * Deletes the notification for the removed grade column.
   *
   * @param gradeItem
   */
  public void gradeColumnRemoved(GradableItem gradeItem)
  {
    // delete the notification for the grade column, if exists
    deleteGradeColumnNotification(gradeItem);
  }

  /**
   * attempts are covered by the grade changed events
   */
  public void newAttemptSaved(AttemptDetail attempt)
  {
  }

  /**
   * attempts are covered by the grade changed events
   */
  public void newGroupAttemptSaved(GroupAttempt attempt)
  {
  }

  /**
   * Remove the Grade Cleared notification for this attempt
   * @param gradableItemId
   * @param ownerId
   */
  public static void removeGradeClearedNotification(Id gradableItemId, Id ownerId)
  {
    // Both ids must be valid pk ids. Otherwise the call does nothing.
    if (Id.isValidPkId(gradableItemId) && Id.isValidPkId(ownerId)) {
      removeBySourceIdAndOwner(gradableItemId, ownerId);
    }
  }


  /**
   * Checks to see if notifications should be created for the specified GradableItem
   * @param gradableItem
   *
   * @return
   * @throws PersistenceException
   */
  private static boolean canCreateGradeChangeNotifications(GradableItem gradableItem)
          throws PersistenceException
  {
    // The score provider decides first. The survey check below can only turn a true result into
    // false.
    boolean canCreate = ScoreProviderHelper.getInstance().canCreateGradeChangeNotifications(gradableItem);

    if (canCreate) {
      // We need to special-case GradebookType of surveys
      String scoreProviderHandle = gradableItem.getScoreProviderHandle();
      // Assignment columns and columns with no score provider handle skip the type lookup. Every
      // other external column is blocked when its gradebook type title is the survey title, so
      // survey results never announce grade changes.
      if (StringUtil.notEmpty(scoreProviderHandle) && !scoreProviderHandle.equals(ScoreProviderStrings.ASSIGNMENT)) {
        // Use score provider handle to determine the gradebook type of external column
        String gradeType = getGradeBookType(gradableItem);
        if (gradeType.equals("Survey.name")) {
          canCreate = false;
        }
      }
    }
    return canCreate;
  }

  /**
   * Updates the Grade Column notification with the values from the new Grade Column
   *
   * @param oldGradeItem
   * @param newGradeItem
   */
  private static void updateGradeColumnNotification(GradableItem oldGradeItem, GradableItem newGradeItem)
  {
    try {
      // If either the new values or the old values are not valid (e.g., due
      // date is null), no need to
      // update the Grade Column (since DUE events won't exist).
      if (oldGradeItem == null || newGradeItem == null || (!oldGradeItem.isVisibleToStudents() || oldGradeItem.getDueDate() == null
        || !newGradeItem.isVisibleToStudents() || newGradeItem.getDueDate() == null)
        ) {
        // A column that was hidden, or had no due date, on either side has no DUE item to update.
        return;
      }
      // Populate a SchedulableItem to represent the changed schedulable item
      SchedulableItem schedulable = populateSchedulableItemForColumn(newGradeItem, null);
      if (schedulable != null) {
          boolean addNotificationIfNotFound = false;
          // Only add a new due notification if:
          // 1) The due date has changed.
          // 2) The course item does not have an end date, OR it has an end date and the end date is newer than the current server time.
          Calendar oldDueDate = oldGradeItem.getDueDate();
          Calendar newDueDate = newGradeItem.getDueDate();
          Calendar endDate = schedulable.getEndDate();
          // A missing notification is re-created only when the due date really moved and the
          // grading period has not ended. For example, if the old due date was the 1st, the new
          // one is the 5th, and the period end is still in the future, the notification is added
          // again. If the due date is unchanged, a missing notification stays missing.
          if (newDueDate != null && oldDueDate != null &&
                  !oldDueDate.equals(newDueDate) && (endDate == null || endDate.after(Calendar.getInstance()))
                  ) {
              addNotificationIfNotFound = true;
          }

        DiscoveryManager discoveryManager = DiscoveryManagerFactory.getInstance();
        // Passing false for the final flag and the add flag computed above means a missing item is
        // re-created only in the due-date-moved case.
        discoveryManager.updateScheduledNotification(schedulable, getSendersForDueEvent(newGradeItem.getDueDate()),
            DiscoverableItem.defaultLearners,
            DiscoverableItem.RecipientDeletionPolicy.NONE,
            addNotificationIfNotFound, false
        );
      }
    } catch (Exception e) {
      NautilusToolbox.logError("Error updating Grade Column notification for course id:  " +
        newGradeItem.getCourseId().toExternalString() + ", and column: " + newGradeItem.getTitle()
        + ", Exception: " + e.getMessage(), e);
      handleError(e, "nautilus.update.notification.generic.error");
    }
  }

  /**
   *
   * Method to update the Visible to Student flag for the Grade Column
   *
   * @param oldGradeItem
   * @param newGradeItem
   */
  private void updateVisibleToStudentFlag(GradableItem oldGradeItem, GradableItem newGradeItem)
  {
    try {
      if (oldGradeItem.isVisibleToStudents() && !newGradeItem.isVisibleToStudents()) {
          // Hiding the column removes every GB notification whose source is one of its grade
          // details.
          List<GradeDetail> gradesList = GradeDetailDAO.get().getGradeDetails(oldGradeItem.getId());
          if (gradesList != null && gradesList.size() > 0) {
              Set<Id> sourcePk1Set = new HashSet<Id>();
              for (GradeDetail gradeDetail : gradesList) {
                  // Unsaved grade details are skipped because they cannot match a stored source.
                  if (gradeDetail != null && gradeDetail.getId() != null && gradeDetail.getId().getIsSet()) {
                      sourcePk1Set.add(gradeDetail.getId());
                  }
              }
              if (sourcePk1Set.size() > 0) {
                  DiscoveryManager discoveryManager = DiscoveryManagerFactory.getInstance();
                  discoveryManager.removeBySourceAndSourceType(sourcePk1Set, NAUTILUS_SOURCE_TYPE);
              }
          }
      } else {
          if (!oldGradeItem.isVisibleToStudents() && newGradeItem.isVisibleToStudents()) {
              // Notify for the last attempt of each grade
              Id gradeId = newGradeItem.getId();

              GradeDetailDAO gradeDetailDAO = GradeDetailDAO.get();

              List<GradeDetail> grades = gradeDetailDAO.getGradeDetails(gradeId);

              for (GradeDetail grade : grades) {
                try {
                  AttemptDAO attemptDAO = AttemptDAO.get();
                  // Revealing the column replays only the latest attempt of each grade, through
                  // the normal grade-change path. Students therefore get one notification per
                  // grade, not one per attempt.
                  AttemptDetail attempt = attemptDAO.getLastAttemptByGradeId(grade.getId());
                  if (attempt == null) {
                    continue;
                  }

                  GradeDetail attemptGrade = gradeDetailDAO.getGradeDetailByAttempt(attempt.getId());
                  if (attemptGrade == null) {
                    continue;
                  }
                  Id courseUserId = attemptGrade.getCourseUserId();

                  CourseMembershipDbLoader courseMemDBLoader = CourseMembershipDbLoader.Default.getInstance();
                  CourseMembership courseUser = courseMemDBLoader.loadById(courseUserId);

                  // autoGrade is false, so the students' existing notifications are kept.
                  gradeAttemptChanged(newGradeItem, attempt, courseUser, grade, false);
                } catch (KeyNotFoundException knfe) {
                  // A grade whose course membership is gone is skipped, so the other grades still notify.
                }
              }
          }
      }
    } catch (Exception e) {
      // key-not-found persistence errors are not logged
      if ((e instanceof PersistenceRuntimeException && !((PersistenceRuntimeException)e).getIsKeyNotFoundException()) ||
        (!(e instanceof PersistenceRuntimeException))) {
        // Key-not-found errors occur when a grade has no attempt or member. They are skipped
        // silently, and every other error is logged and reported.
        NautilusToolbox.logError("Error updating Grade Column Visible to Student flag for course id:  " +
          newGradeItem.getCourseId().toExternalString() + ", and column: " + newGradeItem.getTitle()
          + ", Exception: " + e.getMessage(), e);
        handleError(e, "nautilus.update.notification.generic.error");
      }
    }
  }

  /**
   * Method to return a SourceId for a gradable item
   *
   * @param gradableItem
   * @return - SourceId instance
   */
  private static SourceId getGradeColumnSourceId(GradableItem gradableItem)
  {
    // The column item is its own LocalItem
    Id sourceId = gradableItem.getId();

    // Get the SourceId with appropriate parameters
    return new SourceId(null, sourceId, NautilusGradeColumnModule.NAUTILUS_SOURCE_TYPE,
      NautilusGradeColumnModule.COLUMN_DUE_EVENT, gradableItem);
  }

  /**
   * Method to populate a SchedulbleItem instance for the grade column
   *
   * @param gradeItem
   * @param ownerId - if not valid, the default owner is used
   * @return - SchedulableItem instance
   */
  private static SchedulableItem populateSchedulableItemForColumn(GradableItem gradeItem, Id ownerId)
  {
    Id courseId = gradeItem.getCourseId();
    Calendar dueDate = gradeItem.getDueDate();
    String title = gradeItem.getTitle();
    Calendar startDate = null;
    Calendar endDate = null;

    // For the grade column, if it is within a grading period, set its start and end dates
    // based on the grading period values
    if (Id.isValid(gradeItem.getGradingPeriodId())) {
      // The start and end dates come from the grading period. Without a valid period, or when the
      // period cannot be loaded, both stay null.
      GradingPeriod gradingPeriod = getGradingPeriod(gradeItem.getGradingPeriodId());
      // if gradingPeriod doesn't exist, then don't populate start and end dates
      if(gradingPeriod != null) {
        startDate = gradingPeriod.getStartDate();
        endDate = gradingPeriod.getEndDate();
      }
    }

    // Set The Nautilus Part of the Notification
    if (!Id.isValid(ownerId)) {
      // Any invalid or null owner falls back to the module's default owner.
      ownerId = getOwnerId();
    }

    // The DUE source has a null parent and the column as its source, matching the key used for
    // lookups and deletes.
    SourceId sourceId = getGradeColumnSourceId(gradeItem);
    SchedulableItem schedulableItem = new SchedulableItem(courseId, title, sourceId, ownerId,
      gradeItem.getCourseContentId(), startDate, dueDate, endDate, sourceId.getEventType().equals(COLUMN_DUE_EVENT));
    return schedulableItem;
  }

  /**
   * Adds a Grade Column notification
   *
   * @param gradeItem
   */
  private static void addGradeColumnNotification(GradableItem gradeItem)
  {
    // If no due date, no need to add notification to Nautilus.
    if (gradeItem != null && gradeItem.getId() != null && gradeItem.getId().getIsSet() &&
      gradeItem.isVisibleToStudents() && gradeItem.getDueDate() != null) {
      try {
        // populate the schedulable item and add it to Nautilus
        SchedulableItem schedulable = populateSchedulableItemForColumn(gradeItem, null);
        DiscoveryManager discoveryManager = DiscoveryManagerFactory.getInstance();
        discoveryManager.addScheduledNotification(schedulable, getSendersForDueEvent(gradeItem.getDueDate()),
          DiscoverableItem.defaultLearners,
          DiscoverableItem.RecipientDeletionPolicy.NONE);
      } catch (Exception e) {
        NautilusToolbox.logError("Error creating Grade Column notification for course id:  " +
          gradeItem.getCourseId().toExternalString() + ", and Grade Center Column: " + gradeItem.getTitle()
          + ", Exception: " + e.getMessage(), e);
        handleError(e, "nautilus.add.notification.generic.error");
      }
    }
  }

  /**
   * Gets the grading period for the specified gradingPeriod ID
   * @param gradingPeriodId
   * @return the gradingPeriod instance which matches the specified ID, or
   * null if a gradingPeriod could not be loaded with the specified ID
   */
  private static GradingPeriod getGradingPeriod(Id gradingPeriodId)
  {
    try {
      GradingPeriodDAO gradingPeriodDAO = new GradingPeriodDAO();
      return gradingPeriodDAO.loadById(gradingPeriodId);
    } catch (PersistenceException pe) {
      // A period that fails to load counts as absent, so the dates stay null.
      return null;
    }
  }


  /**
   * Handles the scenario where a GradeColumn is owned by another tool
   *
   * @param oldGradeItem
   * @param newGradeItem
   */
  private static void updateGradeColumnByTool(GradableItem oldGradeItem, GradableItem newGradeItem)
  {
    if (oldGradeItem == null || newGradeItem == null) {
      return;
    }
    Calendar oldDueDate = oldGradeItem.getDueDate();
    Calendar newDueDate = newGradeItem.getDueDate();

    // Tool-owned items are touched only when the title or the due date changed. ObjectUtils.equals
    // treats two null dates as equal.
    if (!StringUtil.isEqual(oldGradeItem.getTitle(), newGradeItem.getTitle())
      || !ObjectUtils.equals(oldDueDate, newDueDate)) {

      SimpleNotificationItem newItem = new SimpleNotificationItem();
      SimpleNotificationItem oldItem = new SimpleNotificationItem();
      try {
        Id gradableItemId = newGradeItem.getId();
        oldItem.setDueDate(oldDueDate);
        oldItem.setTitle(oldGradeItem.getTitle());
        oldItem.setGradableItemId(gradableItemId);
        newItem.setDueDate(newDueDate);
        newItem.setTitle(newGradeItem.getTitle());
        newItem.setContentId(oldGradeItem.getCourseContentId());
        newItem.setGradableItemId(gradableItemId);
        newItem.setCourseId(newGradeItem.getCourseId());
        newItem.setOwnId(getOwnerId());
        ContentDbLoader contentLoader = ContentDbLoader.Default.getInstance();
        // The start and end dates and the group flag come from the content item, not from the
        // grading period.
        Content content = contentLoader.loadById(oldGradeItem.getCourseContentId());
        newItem.setStartDate(content.getStartDate());
        newItem.setEndDate(content.getEndDate());
        newItem.setIsGroupContent(content.getIsGroupContent());
        DiscoveryManager discoveryManager = DiscoveryManagerFactory.getInstance();
        discoveryManager.updateNotificationBySourceTool(oldItem, newItem, newGradeItem);
      } catch (Exception e) {
        NautilusToolbox.logError("Error Updating Grade Column attribute for course id:  " +
          oldGradeItem.getCourseId().toExternalString() + ", and Grade Center Column: " + oldGradeItem.getTitle()
          + ". Exception: " + e.getMessage(), e);
        handleError(e, "nautilus.update.notification.generic.error");
      }
    }
  }

  /**
   * Method to remove the column notification
   *
   * @param gradeItem
   */
  private static void deleteGradeColumnNotification(GradableItem gradeItem)
  {
    try {
      if (gradeItem != null) {
        SourceId sourceId = getGradeColumnSourceId(gradeItem);
        deleteNotification(sourceId);
      }
    } catch (Exception e) {
      StringBuilder message = new StringBuilder();
      message.append("Error in deleting Grade Column notification for column : [");
      message.append("gradableItem: " + gradeItem);
      message.append("; courseId: " + gradeItem.getCourseId().toExternalString());
      message.append("]");
      NautilusToolbox.logError(message.toString(), e);
    }
  }

  private static void deleteNotification(SourceId sourceId)
  {
     if (sourceId != null) {
      DiscoveryManager discoveryManager = DiscoveryManagerFactory.getInstance();
      try {
        // Removal errors are logged and not rethrown, so callers continue.
        discoveryManager.removeItem(sourceId, true);
      } catch (Exception e) {
        StringBuilder message = new StringBuilder();
        message.append("Error in deleting Grade Column notification for column : [");
        message.append("sourceId: " + sourceId);
        message.append("]");
        NautilusToolbox.logError(message.toString(), e);
      }
    }
  }

  @VisibleForTesting
  /**
   * This method exists to aid unit test development
   *
   * @param sourceId
   * @return
   */
  static DiscoverableItem getNotification(SourceId sourceId)
  {
    SchedulableItem notification = null;
    if (sourceId != null) {
      DiscoveryManager discoveryManager = DiscoveryManagerFactory.getInstance();
      try {
        // Errors are logged and null is returned, so callers cannot tell a failed lookup from a
        // missing notification.
        return discoveryManager.getNotification(sourceId);
      } catch (Exception e) {
        StringBuilder message = new StringBuilder();
        message.append("Error in getting Grade Column notification for column : [");
        message.append("sourceId: ");
        message.append(sourceId);
        message.append("]");
        NautilusToolbox.logError(message.toString(), e);
      }
    }
    return notification;
  }

  /**
   * If the grade is a visible non-article Grade Column with a due date, remove
   * the grade column recipient status of the user.
   *
   * @param gradableItem
   * @param userId
   */
  private static void removeParentForManualColumns(GradableItem gradableItem, Id userId)
  {
    // Only columns that are not tied to content, are visible and have a due date ever get a DUE
    // notification from addGradeColumnNotification. For any other column there is no recipient
    // status to remove, so the call is skipped.
    if ((gradableItem.getCourseContentId() == null || !gradableItem.getCourseContentId().getIsSet()) &&
      gradableItem.isVisibleToStudents() && gradableItem.getDueDate() != null) {
      SourceId sourceId = getGradeColumnSourceId(gradableItem);
      DiscoveryManager discoveryManager = DiscoveryManagerFactory.getInstance();
      discoveryManager.removeRecipientsBySourceIdAndUserId(sourceId, userId, IMPORTANT_IND_FOR_GB_EVENTS);
    }
  }

  /**
   * Gets the actors for an attempt
   * @param attempt
   * @param courseUser - the course user this attempt relates to
   * @param forAllMemberOfGroup
   * @return
   */
  private static NotificationActors getActors(AttemptDetail attempt, CourseMembership courseUser, boolean forAllMemberOfGroup)
  {
    //if attempt has a group Id then
    //notification has to populated with all the user with group.
    if (Id.isValid(attempt.getGroupAttemptId()) && forAllMemberOfGroup) {
      GroupAttempt groupAttempt = attempt.getGroupAttempt();
      Id groupId = groupAttempt.getGroupId();
      return NotificationActors.createGroupUser(courseUser.getUserId(), groupId, null);
    } else {
      return NotificationActors.createUser(courseUser.getUserId(), null);
    }
  }
  /**
   * Removes the overridden recipients of a grade event for the course user.
   *
   * @param gradableItem
   * @param parentPk1
   * @param sourcePk1
   * @param eventType
   * @param courseUser
   * @param replacementPolicy
   * @throws PersistenceException
   */
  private static void handleReplaceRecipients(GradableItem gradableItem, Id parentPk1, Id sourcePk1, String eventType, CourseMembership courseUser, DiscoverableItem.RecipientDeletionPolicy replacementPolicy) throws PersistenceException
  {
    SourceId sourceId = new SourceId(parentPk1, sourcePk1, NAUTILUS_SOURCE_TYPE, eventType);
    Set<Id> receiverUserIds = new HashSet<Id>();
    receiverUserIds.add(courseUser.getUserId());
    // The course's instructors are the senders whose overridden recipients get removed.
    Set<Id> senderUserIds = CourseEnrollmentManagerFactory.getInstance().loadUserIdsByCourseIdAndRolesList(gradableItem.getCourseId(), DiscoverableItem.defaultInstructors.getCourseRoles());
    DiscoveryManager discoveryManager = DiscoveryManagerFactory.getInstance();
    discoveryManager.deleteOverridenRecipients(sourceId, senderUserIds, receiverUserIds, replacementPolicy);

  }

  /**
   * Handles the situation where a grade has been changed.
   *
   * @param gradableItem - the grade column for this attempt
   * @param parentId - the parent id; this can be the attempt Id, a grade column Id, or a grade detail Id
   * @param sourceId - the source id
   * @param eventType - the event type
   * @param receivers - who will receive it
   * @param replacementPolicy - the recipient deletion policy
   * @param ownerId - the user id of who owns this grade/attempt
   */
  private static void handleGradeChanged(GradableItem gradableItem, Id parentId,
                                         Id sourceId, String eventType, NotificationActors receivers,
                                         DiscoverableItem.RecipientDeletionPolicy replacementPolicy, Id ownerId)
  {
    // This is a caller error. A hidden column must never reach this point, because every caller
    // checks visibility first.
    if (gradableItem == null || !gradableItem.isVisibleToStudents() ||
            !Id.isValid(parentId) || !Id.isValid(sourceId) ||
            !StringUtil.notEmpty(eventType) || replacementPolicy == null) {
      throw new IllegalArgumentException("Invalid paremeters passed in to handleGradeChanged in NautilusGradeColumnModule.");
    }

    if (ownerId == null) {
      // A null owner falls back to the default. A null receiver set falls back to the default
      // learners.
      ownerId = getOwnerId();
    }
    if (receivers == null) {
      receivers = DiscoverableItem.defaultLearners;
    }

    SourceId sourceToUse = new SourceId(parentId, sourceId, NAUTILUS_SOURCE_TYPE, eventType);

    AvailableItem item = new AvailableItem(sourceToUse);
    item.setCourseId(gradableItem.getCourseId());
    item.setTitle(gradableItem.getTitle());
    item.setOriginatorUserId(ownerId);
    item.setContentId(gradableItem.getCourseContentId());
    // Instructors are the senders. Depending on the policy, the recipients are either reset or
    // added.
    DiscoveryManagerFactory.getInstance().addOrResetRecipientStatus(item, DiscoverableItem.defaultInstructorsNeuter, receivers, replacementPolicy);
  }

  /**
   * Method to return the source type of the parent, for example AM, DB, SM ...
   *
   * @param item
   * @return - string representing the source type of the module, for example AM, DB ...
   */
  private static String getSourceTypeOfExternalParent(GradableItem item)
  {
    String sourceTypeOfParent = null;
    // Without a score provider handle, the source type is null. A lookup failure is only warned
    // about and also yields null.
    if (item != null && StringUtil.notEmpty(item.getScoreProviderHandle())) {
      try {
        DiscoveryManager discoveryManager = DiscoveryManagerFactory.getInstance();
        // Use the gradebook type of the external column
        String gradebookType = getGradeBookType(item);
        sourceTypeOfParent = discoveryManager.getSourceTypeByOutcomeDefinitionCategory(gradebookType);
      } catch (Exception e) {
        LogServiceFactory.getInstance().logWarning("Error getting Source Type for course id:  " +
          item.getCourseId().toExternalString() + ", and Grade Center Column: " + item.getTitle()
          + ". Exception: " + e.getMessage());
      }
    }
    return sourceTypeOfParent;
  }

  /**
   * Returns the title of the gradebook type of the item's category.
   *
   * @param item
   * @return
   * @throws PersistenceException

   */
  private static String getGradeBookType(GradableItem item) throws PersistenceException
  {
      // The gradebook type is loaded from the column's category. It throws if that category does
      // not load.
      GradebookType gradeBookType = GradebookTypeDAO.get().loadById(item.getCategoryId());
      return gradeBookType.getTitle();
  }

  /**
   * Mehthod to remove NEW (EventAction) notification for external item, resend notification for external item and add clear notification
   * @param gradableItem
   * @param attemptId
   * @param receivers
   * @param courseMember
   * @param hasAttemptsRemaining
   *
   * @throws PersistenceException
   */
  private static void processClearAttempt(GradableItem gradableItem, Id attemptId, NotificationActors receivers, CourseMembership courseMember, boolean hasAttemptsRemaining) throws PersistenceException
  {
    // An unsaved attempt id cannot be a parent key, so nothing is done.
    if (gradableItem != null && attemptId != null && attemptId.getIsSet()) {
      DiscoveryManager discoveryManager = DiscoveryManagerFactory.getInstance();
      String sourceTypeOfParent = getSourceTypeOfExternalParent(gradableItem);

      boolean hasContent = gradableItem.getCourseContentId() != null && gradableItem.getCourseContentId().getIsSet();
      if (hasContent) {
        // For a content-backed column, two things are removed before the cleared event is added:
        // the GB notifications whose parent is this attempt, and the owning tool's notification
        // whose source is this attempt. Otherwise stale grade items would remain next to the
        // cleared one.
        discoveryManager.removeByParentAndSourceType(attemptId, NAUTILUS_SOURCE_TYPE);
        discoveryManager.removeBySourcePk1AndSourceType(attemptId, sourceTypeOfParent);
      }
      
      // Add Notification changeEvent with the parent article as attempt id and not the external Id
      if ( gradableItem.isVisibleToStudents() ) {
        // The parent here is the attempt id, not the content id, so the cleared event stays
        // attached to that attempt. The owner is null when no member is given, and
        // handleGradeChanged then falls back to the default owner.
        handleGradeChanged(gradableItem, attemptId, gradableItem.getId(), GRADE_CLEARED_EVENT,
                receivers, DiscoverableItem.RecipientDeletionPolicy.NONE, (courseMember == null)? null : courseMember.getUserId());
      }

      // Send new assignment Notifications if there aren't any attempts remaining
      if (!hasAttemptsRemaining && hasContent) {
        SimpleNotificationItem notificationItem = populateSimpleNotificationItem(gradableItem);
        notificationItem.setOwnId(getOwnerId());
        discoveryManager.resendNewNotification(notificationItem, null, receivers, sourceTypeOfParent);
      }
    }
  }


  /**
   * Populates the SimpleNotificaitonItem for the specified gradeable item
   * @param gradableItem
   * @return
   * @throws PersistenceException
   */
  private static SimpleNotificationItem populateSimpleNotificationItem(GradableItem gradableItem) throws PersistenceException
  {
    // A content-backed column is required, because the dates and the group flag are read from the
    // content.
    if (gradableItem == null || gradableItem.getCourseContentId() == null || !gradableItem.getCourseContentId().getIsSet()) {
      throw new IllegalArgumentException("Invalid GradableItem passed in to populateSimpleNotificationItem");
    }

    Id contentId = gradableItem.getCourseContentId();
    Id gradableItemId = gradableItem.getId();
    SimpleNotificationItem notificationItem = new SimpleNotificationItem();
    notificationItem.setTitle(gradableItem.getTitle());
    notificationItem.setGradableItemId(gradableItemId);
    notificationItem.setContentId(contentId);
    notificationItem.setCourseId(gradableItem.getCourseId());
    notificationItem.setDueDate(gradableItem.getDueDate());
    ContentDbLoader contentLoader = ContentDbLoader.Default.getInstance();
    Content content = contentLoader.loadById(gradableItem.getCourseContentId());
    notificationItem.setStartDate(content.getStartDate());
    notificationItem.setEndDate(content.getEndDate());
    notificationItem.setIsGroupContent(content.getIsGroupContent());

    return notificationItem;
  }

  /**
   * Mehthod to remove NEW (EventAction) notification for external item, resend notification for external item and add clear notification
   * @param gradableItem
   * @param attemptDetailId
   * @param gradeDetailId
   * @param groupAttemptId
   * @param senders
   * @param courseMembership
   *
   * @throws PersistenceException
   */

  private void processClearAttemptGrade(GradableItem gradableItem, Id attemptDetailId, Id gradeDetailId, Id groupAttemptId,
                                        NotificationActors senders, CourseMembership courseMembership) throws PersistenceException
  {
    DiscoveryManager discoveryManager = DiscoveryManagerFactory.getInstance();
    boolean hasContent = gradableItem.getCourseContentId() != null && gradableItem.getCourseContentId().getIsSet();

    if (hasContent) {
      // The grade-cleared notification below replaces the attempt's earlier GB notifications.
      discoveryManager.removeByParentAndSourceType(attemptDetailId, NAUTILUS_SOURCE_TYPE);
    }

    // A grade cleared event is only created for columns visible to students.
    if ( gradableItem.isVisibleToStudents() ) {
      AttemptDAO attemptDAO = AttemptDAO.get();
      AttemptDetail attempt = attemptDAO.loadById(attemptDetailId);
      // for delegated grading, only attempts with a reconciliation mode are notified
      if (attemptIsOkToSendNotificationsFor(gradableItem, attempt)) {
        NotificationActors receivers = getActors(attempt, courseMembership, false);
        // Add grade Cleared changeEvent notification with attempt detail parent id
        handleGradeChanged(gradableItem, attemptDetailId, gradeDetailId, GRADE_CLEARED_EVENT,
                receivers, DiscoverableItem.RecipientDeletionPolicy.REPLACE_RELATED, null);

      }
    }
    // Resend the notification for the content item
    if (hasContent) {
      SimpleNotificationItem notificationItem = populateSimpleNotificationItem(gradableItem);
      // The attempt, group attempt and membership are attached so the tool can match the resent
      // item to this submission.
      notificationItem.setAttemptId(attemptDetailId);
      notificationItem.setGroupAttemptId(groupAttemptId);
      notificationItem.setCourseMembershipId(courseMembership.getId());
      // for anonymous grading, clear all fields that may tie this to a user.
      if (gradableItem.isAnonymousGrading()) {
        notificationItem.setOwnId(null);
        notificationItem.setCourseMembershipId(null);
        senders = NotificationActors.createAnonymous();
      } else {
        notificationItem.setOwnId(courseMembership.getUserId());
      }
      String sourceTypeOfParent = getSourceTypeOfExternalParent(gradableItem);
      discoveryManager.resendNewNotification(notificationItem, senders, null, sourceTypeOfParent);
    }
  }

  /**
   * Removes a notification associated with both the source id and the owner of the notification.
   *
   * @param sourcePk1
   * @param ownerId
   */
  private static void removeBySourceIdAndOwner(Id sourcePk1, Id ownerId)
  {
    // Both ids must be set. Otherwise nothing is removed.
    if (sourcePk1 != null && sourcePk1.getIsSet() && ownerId != null && ownerId.getIsSet()) {
      DiscoveryManager discoveryManager = DiscoveryManagerFactory.getInstance();
      discoveryManager.removeBySourcePk1AndSourceTypeAndOwnerId(sourcePk1, NAUTILUS_SOURCE_TYPE, ownerId);
    }
  }

  /**
   * Load the events from the message bundle
   *
   * @return
   */
  private static ArrayList<NautilusEvent> loadEvents()
  {
    ArrayList<NautilusEvent> events = new ArrayList<NautilusEvent>();

    // The messages are keyed by event type, and one is picked for each event below.
    HashMap<String, List<MessageBolus>> messages = loadDistributorMessages(NAUTILUS_SOURCE_TYPE);
    events.add(new NautilusEvent(COLUMN_DUE_EVENT,
      "event.DUE", "event.description.DUE",
      messages.get(COLUMN_DUE_EVENT),
      getEmailDigestMessage(NAUTILUS_SOURCE_TYPE, COLUMN_DUE_EVENT),
      NautilusUtils.getInstructorAndStudentRoles(), null, null, true, null, null, null));

    // OVERDUE names DUE in the same slot where other events name a related event, and it offers
    // the instructor action to grade the overdue column.
    events.add(new NautilusEvent(COLUMN_OVERDUE_EVENT,
      "event.OVERDUE", "event.description.OVERDUE",
      messages.get(COLUMN_OVERDUE_EVENT),
      getEmailDigestMessage(NAUTILUS_SOURCE_TYPE, COLUMN_OVERDUE_EVENT),
      NautilusUtils.getInstructorAndStudentRoles(), COLUMN_DUE_EVENT, null, true,
      new NautilusAction[]{GRADE_OVERDUE_COLUMN_ACTION}, null, null));

    events.add(new NautilusEvent(MANUAL_GRADE_UPDATED_EVENT,
      "event.GB_GRA_UPDATED", "event.description.GB_GRA_UPDATED",
      messages.get(MANUAL_GRADE_UPDATED_EVENT),
      null,
      NautilusUtils.getStudentRoles(), null, VIEW_MYGRADE_ACTION, false,
      null, new NautilusAction[]{VIEW_MYGRADE_ACTION}, null));

    // Cleared and attempt-updated events name the manual-grade event in that same slot.
    // Student-facing events carry the My Grades action.
    events.add(new NautilusEvent(GRADE_CLEARED_EVENT,
      "event.GB_GRA_CLEARED", "event.description.GB_GRA_CLEARED",
      messages.get(GRADE_CLEARED_EVENT),
      null,
      NautilusUtils.getStudentRoles(),
      MANUAL_GRADE_UPDATED_EVENT, VIEW_MYGRADE_ACTION, false,
      null, new NautilusAction[]{VIEW_MYGRADE_ACTION}, null));

    events.add(new NautilusEvent(ATTEMPT_GRADE_UPDATED_EVENT,
      "event.GB_ATT_UPDATED", "event.description.GB_ATT_UPDATED",
      messages.get(ATTEMPT_GRADE_UPDATED_EVENT),
      getEmailDigestMessage(NAUTILUS_SOURCE_TYPE, ATTEMPT_GRADE_UPDATED_EVENT),
      NautilusUtils.getStudentRoles(), MANUAL_GRADE_UPDATED_EVENT, VIEW_MYGRADE_ACTION, false,
      null, new NautilusAction[]{VIEW_MYGRADE_ACTION}, null));

    // Only reconciler roles receive this event, and it opens the reconcile page.
    events.add(new NautilusEvent(NEEDS_RECONCILIATION_EVENT,
      "event.GB_NEEDS_RECON", "event.description.GB_NEEDS_RECON",
      messages.get(NEEDS_RECONCILIATION_EVENT),
      getEmailDigestMessage(NAUTILUS_SOURCE_TYPE, NEEDS_RECONCILIATION_EVENT),
      ReconcilerHelper.getReconcilerRoles(), null,
        NEEDS_RECONCILIATION_ACTION, false,
        null, new NautilusAction[]{NEEDS_RECONCILIATION_ACTION},
        null));
    return events;
  }
}
