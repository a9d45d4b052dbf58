/*
 * Turns assignment events into notification items in the Nautilus framework and removes those
 * items again. The events are content being added, edited or deleted, attempts being submitted,
 * and graders being added to or removed from attempts. Each item's SourceId uses source type "AS".
 * Availability and DUE items use the gradable item id as source pk1 with no parent, while attempt
 * items use the attempt id as pk1 and the gradable item id as parent; deletes and grader removals
 * rely on that layout to find them. Most entry points first check that the content is available
 * and that the content-area tool is enabled, then build a SchedulableItem or AvailableItem and
 * pass it to the DiscoveryManager with sender and receiver actors. The event catalogue is built by
 * loadEvents during class initialization, and the action handlers turn an action key back into a
 * URL.
 */
package blackboard.platform.coursecontent.impl;

import blackboard.data.content.Content;
import blackboard.data.course.CourseMembership;
import blackboard.data.gradebook.ScoreProviderStrings;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.data.navigation.CourseNavigationApplicationType;
import blackboard.data.role.RoleUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.coursecontent.AssignmentManagerFactory;
import blackboard.platform.coursecontent.CourseContentManager;
import blackboard.platform.coursecontent.CourseContentManagerFactory;
import blackboard.platform.coursecontent.GroupAssignment;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.AttemptNavHelper;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradebookSecurityUtil;
import blackboard.platform.gradebook2.GroupAttempt;
import blackboard.platform.gradebook2.ScoreProviderTool;
import blackboard.platform.gradebook2.impl.AttemptDAO;
import blackboard.platform.gradebook2.impl.DelegatedGraderDAO;
import blackboard.platform.gradebook2.impl.GradableItemDAO;
import blackboard.platform.gradebook2.impl.GroupAttemptDAO;
import blackboard.platform.gradebook2.impl.LimitedGraderUtil;
import blackboard.platform.gradebook2.impl.NautilusGradeColumnModule;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.nautilus.AvailableItem;
import blackboard.platform.nautilus.BaseDiscoverableModule;
import blackboard.platform.nautilus.BaseSourceId;
import blackboard.platform.nautilus.DiscoverableItem;
import blackboard.platform.nautilus.DiscoverableModule;
import blackboard.platform.nautilus.DiscoverableModuleCharacteristics;
import blackboard.platform.nautilus.MessageBolus;
import blackboard.platform.nautilus.NotificationEventInfo;
import blackboard.platform.nautilus.NotificationException;
import blackboard.platform.nautilus.NotificationRegistrationInfo;
import blackboard.platform.nautilus.SchedulableItem;
import blackboard.platform.nautilus.SimpleNotificationItem;
import blackboard.platform.nautilus.SourceId;
import blackboard.platform.nautilus.internal.ExtendedNotificationItem;
import blackboard.platform.nautilus.internal.NautilusAction;
import blackboard.platform.nautilus.internal.NautilusEvent;
import blackboard.platform.nautilus.internal.NautilusSource;
import blackboard.platform.nautilus.internal.NotificationItem;
import blackboard.platform.nautilus.internal.NotificationItemRecipient;
import blackboard.platform.nautilus.service.DiscoveryManager;
import blackboard.platform.nautilus.service.DiscoveryManagerFactory;
import blackboard.platform.nautilus.service.NautilusUtils;
import blackboard.platform.nautilus.service.NotificationActors;
import blackboard.platform.nautilus.service.impl.NautilusToolbox;
import blackboard.portal.view.FramesetUtil;
import blackboard.util.CollectionUtils;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NautilusAssignmentModule extends BaseDiscoverableModule implements AssignmentEventHandler
{
  /**
   * Stamped on every SourceId this class builds. handleRemoveGraderFromAllAttempts also passes it,
   * together with a gradable item id as parent, to reach attempt items.
   */
  public static final String NAUTILUS_SOURCE_TYPE = "AS";
  public static final String ASSIGNMENT_RETURN_URL = "/webapps/assignment/UploadAssignment?content_id=&course_id=";
  public static final String BUNDLE_NAME = "assignment";
  public static final String GROUPASSIGNMENT = "_GA";
  /**
   * Every entry that creates notifications first calls checkToolAvailablity with this tool for the
   * course. This ties assignment notifications to the course's content-area tool being available.
   */
  public static final CourseNavigationApplicationType PARENT_TOOL = CourseNavigationApplicationType.CONTENT_AREA;

  /**
   * Returned as is by getSourceInfo. It pairs the "AS" source type with a message key and the
   * parent tool.
   */
  private static final NautilusSource sourceInfo = new NautilusSource(NAUTILUS_SOURCE_TYPE,
      "module.name", PARENT_TOOL);

  /**
   * The plain event types are for individual assignments and the _GA_ ones for group assignments.
   * AVAIL items hang off the gradable item; the ATTEMPT types hang off single attempts. The shared
   * "DUE" and "OVERDUE" types are written as literals throughout the class rather than as
   * constants.
   */
  public static final String ASSIGNMENT_AVAILABLE_EVENT = "AS_AVAIL";
  public static final String ASSIGNMENT_AVAILABLE_RESEND_EVENT = "AS_AVAIL_RESEND";
  /**
   * The LATE variants are chosen when a date comparison puts the attempt, or the current time,
   * after the due date. The comparison is made in getSubmitAttemptEvent,
   * populateAvailableItemForSingleAttempt and getEventForGroupAttempt.
   */
  public static final String ASSIGNMENT_SUBMIT_ATTEMPT_EVENT = "AS_ATTEMPT";
  public static final String ASSIGNMENT_SUBMIT_LATE_ATTEMPT_EVENT = "AS_LATE_ATTEMPT";
  public static final String GROUPASSIGNMENT_AVAILABLE_EVENT = "AS_GA_AVAIL";
  public static final String GROUPASSIGNMENT_AVAILABLE_RESEND_EVENT = "AS_GA_AVAIL_RESEND";
  public static final String GROUPASSIGNMENT_SUBMIT_ATTEMPT_EVENT = "AS_GA_ATTEMPT";
  public static final String GROUPASSIGNMENT_SUBMIT_LATE_ATTEMPT_EVENT = "AS_GA_LATE_ATTEMPT";

  /**
   * Action keys are compared with the incoming action string in handleActorAction and
   * handleNotificationAction. Several actions share one label key but have distinct action keys,
   * so the handlers can route them differently. For example, GA goes to the needs-grading list for
   * the content, while GSA goes to one attempt's grading page.
   */
  private static final NautilusAction VIEW_ASSIGNMENT_ACTION = new NautilusAction("VA",
      "action.viewAssignment", NautilusAction.ActionKind.NAVIGATE);
  private static final NautilusAction VIEW_ATTEMPT_ACTION = new NautilusAction("VAA",
      "action.viewAssignment", NautilusAction.ActionKind.NAVIGATE);
  private static final NautilusAction TAKE_ASSIGNMENT_ACTION = new NautilusAction("TA",
      "action.takeAssignment", NautilusAction.ActionKind.NAVIGATE);
  private static final NautilusAction GRADE_ATTEMPT_ACTION = new NautilusAction("GA",
      "action.gradeAssignment", NautilusAction.ActionKind.NAVIGATE);
  private static final NautilusAction GRADE_SPECIFIC_ATTEMPT_ACTION = new NautilusAction("GSA",
      "action.gradeAssignment", NautilusAction.ActionKind.NAVIGATE);
  /**
   * handleActorAction treats GOSA exactly like GSA. It is offered on the OVERDUE and late-attempt
   * events, where GSA is not.
   */
  private static final NautilusAction GRADE_OVERDUE_SPECIFIC_ATTEMPT_ACTION = new NautilusAction(
      "GOSA", "action.gradeAssignment", NautilusAction.ActionKind.NAVIGATE);
  /**
   * The group grading actions mirror GA and GSA. GGSA has to load the attempt to find its group
   * attempt before building the URL.
   */
  private static final NautilusAction GROUP_GRADE_ATTEMPT_ACTION = new NautilusAction("GGA",
      "action.gradeAssignment", NautilusAction.ActionKind.NAVIGATE);
  private static final NautilusAction GROUP_GRADE_SPECIFIC_ATTEMPT_ACTION = new NautilusAction(
      "GGSA", "action.gradeAssignment", NautilusAction.ActionKind.NAVIGATE);

  /**
   * Built once during class initialization by calling loadEvents. Java runs static initializers in
   * textual order, so the action constants above are already set when loadEvents reads them.
   * Moving this field above them would register events whose actions are null.
   */
  private static DiscoverableModuleCharacteristics _characteristics = new DiscoverableModuleCharacteristics(
      loadEvents());

  /**
   * isOutcomeDefinitionCategory compares against this exact category name.
   */
  private static final String OUTCOME_DEFINITION_CATEGORY = "Assignment.name";
  /**
   * DUE items are marked important and every other type is not. The non-due flag is also the value
   * passed when removing a grader from attempt items.
   */
  private static final Boolean IMPORTANT_IND_FOR_DUE_EVENTS = Boolean.TRUE;
  private static final Boolean IMPORTANT_IND_FOR_NON_DUE_EVENTS = Boolean.FALSE;

  /**
   * {@inheritDoc}
   */
  @Override
  public DiscoverableModuleCharacteristics getCharacteristics()
  {
    return _characteristics;
  }

  /**
   * Handles all assignment notifications: add, modify, and delete.
   */
  public static void handleAssignmentNotification(Content content,
      AssignmentEventHandler.Operation notificationOperation,
      SimpleNotificationItem oldNotification, boolean isGroupAssignment,
      boolean groupIdsChanged, Id gradableItemId, Calendar dueDate)
  {
    // These checks sit outside the try, so whatever they raise reaches the caller instead of being
    // logged and swallowed by the catch below.
    NautilusToolbox.assertNotNull(content, "content");
    NautilusToolbox.assertNotNull(notificationOperation, "notificationOperation");
    try
    {
      // If the content-area tool is unavailable for the course, none of the three operations runs.
      // Every branch receives the gradable item id and due date exactly as passed in.
      if (checkToolAvailablity(PARENT_TOOL, content.getCourseId()))
      {
        switch (notificationOperation)
        {
          case ADD:
            addAssignmentNotification(content, isGroupAssignment, gradableItemId, dueDate);
            break;
          case DELETE:
            // DELETE needs only the gradable item id. It removes every event type for the item
            // plus all submitted-attempt items of the matching group flag.
            deleteAssignmentNotification(gradableItemId, isGroupAssignment, true, true);
            break;
          case MODIFY:
            // MODIFY compares oldNotification, a snapshot of the content before the edit, with a
            // fresh snapshot. Only a difference between the two causes anything to be updated.
            updateAssignmentNotification(content, oldNotification, isGroupAssignment,
                groupIdsChanged, gradableItemId, dueDate);
            break;
        }
      }
    }
    catch (Exception e)
    {
      // The error is logged and not rethrown. A notification failure therefore does not abort the
      // assignment operation that triggered it.
      StringBuilder message = new StringBuilder();
      message.append("Error handling assignment notification: [");
      message.append("Notification Operation: " + notificationOperation);
      message.append("; Content: " + content.getId().toExternalString());
      message.append("; oldNotification: " + oldNotification);
      message.append("; outcomeDefinition: " + gradableItemId.toExternalString());
      message.append("; groupIdsChanged: " + groupIdsChanged);
      message.append("]");
      NautilusToolbox.logError(message.toString(), e);
    }
  }


  @Override
  public String getSourceUrl(SourceId sourceId, Id courseId, Id userId)
      throws NotificationException
  {
    // Attempt events keep the attempt id in source pk1, so they link to that attempt's grading
    // page. Individual attempts need only the id; group attempts load the attempt to get its group
    // attempt id. Available, DUE and OVERDUE events fall through to the assignment page, wrapped
    // in the default tab frameset.
    String event = sourceId.getEventType();
    if (NautilusToolbox.equalsAny(event, ASSIGNMENT_SUBMIT_LATE_ATTEMPT_EVENT,
        ASSIGNMENT_SUBMIT_ATTEMPT_EVENT, GROUPASSIGNMENT_SUBMIT_ATTEMPT_EVENT,
        GROUPASSIGNMENT_SUBMIT_LATE_ATTEMPT_EVENT))
    {
      try
      {
        // The attempt id is rebuilt from the external pk1 string using the AttemptDetail data
        // type. This works only for items created with the attempt layout of SourceId.
        Id attemptId = Id.generateId(AttemptDetail.DATA_TYPE, sourceId.getSourcePk1ExternalString());
        if (NautilusToolbox.equalsAny(event, ASSIGNMENT_SUBMIT_LATE_ATTEMPT_EVENT,
            ASSIGNMENT_SUBMIT_ATTEMPT_EVENT))
          return getAssignmentSubmittedReturnUrl(courseId, attemptId);
        else
        {
          // Any failure while loading or building the URL is caught below, logged and rethrown as
          // NotificationException. The caller therefore receives an exception rather than a null
          // URL.
          AttemptDetail attempt = AttemptDAO.get().loadById(attemptId);
          return getGroupAssignmentSubmittedReturnUrl(courseId, attempt, attempt.getGroupAttemptId());
        }
      }
      catch (Exception e)
      {
        NautilusToolbox.logError(
            "Error getting source url for assignment notification: " + sourceId, e);
        throw new NotificationException(
            "Error getting source url for assignment notification: " + sourceId, e);
      }
    }
    return getAssignmentReturnUrl(sourceId.getContentId(), courseId, true);
  }

  @Override
  public boolean isOutcomeDefinitionCategory(String categoryName)
  {
    return StringUtil.isEqual(categoryName, OUTCOME_DEFINITION_CATEGORY);
  }

  @Override
  public void updateNotification(SimpleNotificationItem oldItem, SimpleNotificationItem newItem)
  {
    // A null new item leaves everything untouched. Otherwise the group flag of the new item
    // decides whether the individual or the group available event is rebuilt.
    if (newItem != null)
    {
      updateAssignmentNotification(oldItem, newItem, newItem.getIsGroupContent());
    }
  }

  @Override
  public String getResourceBundleForNautilusMessages()
  {
    return BUNDLE_NAME;
  }

  @Override
  public NautilusSource getSourceInfo()
  {
    return sourceInfo;
  }

  @Override
  public void resendNewNotification(SimpleNotificationItem notification,
      NotificationActors senders, NotificationActors receivers)
  {
    // This check runs before the try. The catch block reads the notification's course id and
    // title, and this return guarantees they are never read from a null notification.
    if (null == notification)
    {
      return;
    }

    try
    {
      // Verify all factors.
      if ((senders == null && receivers == null)
          || (notification.getContentId() == null || !notification.getContentId().getIsSet()))
      {
        throw new IllegalArgumentException(
            "Invalid parameters passed in to resendNewNotification() in NautilusAssignmentModule.");
      }

      // Content that is unavailable, or that no longer loads, gets no resend at all.
      if (isNotificationAvailable(notification.getContentId()))
      {
        DiscoveryManager discoveryManager = DiscoveryManagerFactory.getInstance();

        // The attempt id picks the case. With no attempt, a receiver set and a due date, the DUE
        // item is rebuilt and the receivers appended. With an attempt and senders, the submit
        // event is recomputed and the senders appended to it. Any other combination does nothing.
        if (notification.getAttemptId() == null && receivers != null
            && notification.getDueDate() != null) // DUE notification
        {
          SchedulableItem schedulable = populateSchedulableItemForAssignment(notification, "DUE");

          // DUE senders are derived from the due date by getSendersForDueEvent. The senders
          // argument is ignored in this branch.
          discoveryManager.addOrAppendActors(schedulable,
              getSendersForDueEvent(notification.getDueDate()), receivers,
              DiscoverableItem.RecipientDeletionPolicy.REPLACE_RELATED, true);
        }
        else if (notification.getAttemptId() != null && senders != null)// Resend attempt submitted alert
        {
          AttemptDetail attemptDetail = AttemptDAO.get().loadById(notification.getAttemptId());

          // The event is recomputed from the stored due date and the attempt's own date. An
          // attempt made after the due date is therefore re-sent under the late type. For example,
          // due on the 10th and attempted on the 11th gives AS_LATE_ATTEMPT, or AS_GA_LATE_ATTEMPT
          // for group content.
          String eventType = getSubmitAttemptEvent(notification.getDueDate(),
              attemptDetail.getAttemptDate(), notification.getIsGroupContent());
          SchedulableItem schedulable = populateSchedulableItemForAssignment(notification, eventType);

          if (schedulable != null)
          {
            // The caller's receivers are replaced with the default instructors. The senders object
            // passed in is changed so that its recipients start in NEUTER status.
            receivers = DiscoverableItem.defaultInstructors;
            senders.setInitialStatus(NotificationItemRecipient.Status.NEUTER);

            discoveryManager.addOrAppendActors(schedulable, senders, receivers,
                DiscoverableItem.RecipientDeletionPolicy.REPLACE_RELATED, true);
          }
        }

      }
    }

    catch (Exception e)
    {
      NautilusToolbox.logError(
          "Error in resending Assignment Available notification for course id:  "
              + notification.getCourseId().toExternalString() + ", and Assignment: "
              + notification.getTitle(), e);
      handleError(e, "nautilus.add.notification.generic.error");
    }
  }

  /**
   * Returns true if the notification is available; otherwise, false.
   *
   * @param contentId
   * @return
   * @throws PersistenceException
   */
  private static boolean isNotificationAvailable(Id contentId) throws PersistenceException
  {
    // Returns the loaded content's availability flag, and false when the id loads to null content.
    // A null or unset id throws IllegalArgumentException. A persistence failure is logged and
    // rethrown, so each caller's own catch decides what happens next.
    boolean isNotificationAvailable = false;
    if (contentId != null && contentId.getIsSet())
    {
      try
      {
        Content content = ContentDbLoader.Default.getInstance().loadById(contentId);
        if (content != null)
        {
          isNotificationAvailable = content.getIsAvailable();
        }
        return isNotificationAvailable;
      }
      catch (PersistenceException pe)
      {
        NautilusToolbox.logError("Error to find Content associated with id :  "
            + contentId.toExternalString() + ", Exception: " + pe.getMessage(), pe);
        throw pe;
      }
    }
    else
    {
      throw new IllegalArgumentException(
          "Invalid contentId passed in to isNotificationAvailable() in NautilusAssignmentModule");
    }
  }

  /**
   * Determine whether attempt was late.
   *
   * @param dueDate
   * @param attemptDate
   * @param isGroupAssignment
   * @return
   */
  private static String getSubmitAttemptEvent(Calendar dueDate, Calendar attemptDate,
      boolean isGroupAssignment)
  {
    // With no due date an attempt is never late. With a due date, a null attempt date counts as
    // late. Calendar.after is strict, so an attempt exactly at the due time is on time. For
    // example, due 10:00 with the attempt at 10:00 gives AS_ATTEMPT, and an attempt at 10:01 gives
    // AS_LATE_ATTEMPT.
    String event = ASSIGNMENT_SUBMIT_ATTEMPT_EVENT; // Search for appropriate event value in scenarios

    if (!isGroupAssignment) // Individual Assignment.
    {
      if (dueDate != null && (attemptDate == null || attemptDate.after(dueDate)))
      {
        event = ASSIGNMENT_SUBMIT_LATE_ATTEMPT_EVENT;
      }
    }
    else
    // Group assignment
    {
      // The group branch sets both outcomes explicitly. The initial individual value assigned
      // above is never the result for group content.
      if (dueDate != null && (attemptDate == null || attemptDate.after(dueDate)))
        event = GROUPASSIGNMENT_SUBMIT_LATE_ATTEMPT_EVENT;
      else
        event = GROUPASSIGNMENT_SUBMIT_ATTEMPT_EVENT;
    }
    return event;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String handleActorAction(SourceId sourceId, Id userId, String action)
  {

    // The notification is loaded only to learn its course. The attempt id is rebuilt from source
    // pk1 on the assumption that the item uses the attempt layout, with the gradable item as
    // parent.
    DiscoveryManager discoveryManager = DiscoveryManagerFactory.getInstance();
    try
    {
      DiscoverableItem item = discoveryManager.getNotification(sourceId);
      String outcomeDefExtStrId = sourceId.getParentPk1ExternalString();
      Id attemptId = Id.generateId(AttemptDetail.DATA_TYPE, sourceId.getSourcePk1ExternalString());
      Id courseId = item.getCourseId();
      if (StringUtil.isEmpty(outcomeDefExtStrId))
      {
        // No parent gradable item: fall back to the Grade Center
        return NautilusUtils.getGradeCenterUrl(courseId, false);
      }
      else if (action.equals(GRADE_SPECIFIC_ATTEMPT_ACTION.getActionKey())
          || action.equals(GRADE_OVERDUE_SPECIFIC_ATTEMPT_ACTION.getActionKey()))
      {
        // GSA and GOSA both lead to the single-attempt grading page. GGSA first loads the attempt
        // to reach its group attempt. Any other key returns null.
        return getAssignmentSubmittedReturnUrl(courseId, attemptId);
      }
      else if (action.equals(GROUP_GRADE_SPECIFIC_ATTEMPT_ACTION.getActionKey()))
      {
        AttemptDetail attempt = AttemptDAO.get().loadById(attemptId);
        Id groupAttemptId = attempt.getGroupAttemptId();

        return getGroupAssignmentSubmittedReturnUrl(courseId, attempt, groupAttemptId);
      }
      else
      {
        return null;
      }
    }
    catch (Exception e)
    {
      // Unlike most handlers in this class, this one rethrows the failure as NotificationException
      // after logging it.
      String message = "Assignment Module: Error handling action + [" + action + "]";
      NautilusToolbox.logError(message, e);
      throw new NotificationException(message, e);
    }
  }

  @Override
  public void handleAssignmentOperation(AssignmentEventHandler.Operation notificationOperation,
      Content content, Content oldContent, boolean isGroupAssignment, boolean groupIdsChanged,
      Id gradableItemId, Calendar oldDueDate, Calendar newDueDate)
  {
    // The old content and old due date become a SimpleNotificationItem snapshot here. For ADD the
    // old content may be null, which gives a null snapshot; only the MODIFY path reads the
    // snapshot.
    SimpleNotificationItem oldNotification = populateSimpleNotificationItem(oldContent, oldDueDate);
    handleAssignmentNotification(content, notificationOperation, oldNotification,
        isGroupAssignment, groupIdsChanged, gradableItemId, newDueDate);
  }


  @Override
  public void handleGroupAssignmentAttemptSubmission(Content content, GroupAttempt groupAttempt,
      CourseMembership courseMembership)
  {
    handleGroupAssignmentSubmittedNotification(groupAttempt, courseMembership, content);
  }

  @Override
  public void handleGroupAssignmentDraftSaved(Content content, GroupAttempt groupAttempt,
      CourseMembership courseMembership)
  {
    // Saved drafts do not generate notifications.
  }

  @Override
  public void handleAssignmentAttemptSubmission(Content content, GradableItem gradableItem,
      AttemptDetail attempt)
  {
    handleAssignmentSubmittedNotification(content, gradableItem, attempt);
  }

  @Override
  public void handleAssignmentDraftSaved(Content content, GradableItem gradableItem,
      AttemptDetail attempt)
  {
    // Saved drafts do not generate notifications.
  }

  @Override
  public String handleNotificationAction(NotificationEventInfo eventInfo,
      NotificationItemRecipient.Type actorType, String action)
  {
    // The result depends only on the action key. An unknown key returns null.
    String targetUrl = null;
    Id courseId = eventInfo.getCourseId();
    Id courseContentId = eventInfo.getCourseContentId();

    // Both the individual and the group grade actions open the needs-grading list, filtered to
    // this content item.
    if (action.equals(GRADE_ATTEMPT_ACTION.getActionKey())
        || action.equals(GROUP_GRADE_ATTEMPT_ACTION.getActionKey()))
    {
      targetUrl = NautilusUtils.getNeedsGradingUrl(courseId, courseContentId, null, false);
    }
    else if (action.equals(VIEW_ASSIGNMENT_ACTION.getActionKey())
        || action.equals(TAKE_ASSIGNMENT_ACTION.getActionKey()))
    {
      // View and take look up the current user's course role from the request context. A student
      // is sent to the content view URL. If the membership cannot be loaded, or the role is not a
      // student role, the fallback link below is used.
      Id userId = ContextManagerFactory.getInstance().getContext().getUserId();
      try
      {
        CourseMembership.Role currentRole = CourseMembershipDbLoader.Default.getInstance()
            .loadByCourseAndUserId(courseId, userId, null, false).getRole();

        if (RoleUtil.isStudentRole(currentRole))
        {
          targetUrl = getContentViewUrl(courseId, courseContentId);
        }
      }
      catch (PersistenceException e)
      {
        LogServiceFactory.getInstance().logError(
            "could not load course membership for course:" + courseId.getExternalString() + " user:"
                + userId.getExternalString(), e);
      }

      // Create the "View Assignment" link if user's role could not be confirmed to be student.
      if (targetUrl == null)
      {
        // The fallback opens the single content item with mode=reset, for the same content and
        // course.
        targetUrl = "/webapps/blackboard/execute/displayIndividualContent?mode=reset&content_id="
            + courseContentId.getExternalString() + "&course_id=" + courseId.getExternalString();
      }
    }
    else if (action.equals(VIEW_ATTEMPT_ACTION.getActionKey()))// student viewing attempt
    {
      // Unlike getSourceUrl, the student's attempt view is built with inFrameset false, so it is
      // not wrapped in the default tab URL.
      targetUrl = getAssignmentReturnUrl(courseContentId, courseId, false);
    }

    return targetUrl;
  }

  @Override
  public List<NotificationRegistrationInfo> generateStartupNotifications(Id courseId,
      DiscoverableModule.StartupType startupType, Set<String> excludeIds)
  {
    try
    {
      // A disabled tool gives null, meaning no startup notifications. If the check itself throws,
      // the error is logged and handled, and the method then continues as if the tool were
      // available.
      if (!checkToolAvailablity(PARENT_TOOL, courseId))
        return null;
    }
    catch (Exception e)
    {
      NautilusToolbox.logError("Error in checking content tool availablity", e);
      handleError(e, "nautilus.add.notification.generic.error");
    }

    List<NotificationRegistrationInfo> notifications = null;

    // An invalid course id raises IllegalArgumentException instead of returning null.
    if (Id.isValid(courseId))
    {
      try
      {
        CourseContentManager courseContentManager = CourseContentManagerFactory.getInstance();
        // Only content graded through the assignment score provider handler is loaded. Each entry
        // carries both its Content and its OutcomeDefinition.
        List<GradableCourseContent> gradableContentList = courseContentManager
            .getGradableContentByContentHandlerName(courseId, ScoreProviderStrings.ASSIGNMENT, true);
        // A null or empty list leaves notifications null. Callers get the same null for a course
        // with no assignments as for a disabled tool.
        if (gradableContentList != null && (gradableContentList.size() > 0))
        {
          notifications = new ArrayList<NotificationRegistrationInfo>();

          // recipients are added to the available notification unless this is a first-time startup
          boolean addRecipientsForAvailable = (startupType != DiscoverableModule.StartupType.VIRGIN);

          // Each assignment adds one available registration. It adds a second, DUE registration
          // when the outcome definition has a due date and due receivers are found.
          for (GradableCourseContent gradableContent : gradableContentList)
          {
            OutcomeDefinition outcomeDefinition = gradableContent.getOutcomeDefinition();
            // Converts the outcome definition id into the gradable item id. That id is the source
            // pk1 used by every available, DUE and attempt parent in this class.
            Id gradableItemId = convertToGradableItemId(outcomeDefinition.getId());

            // exclude nautilus re-registered notifications
            if (!excludeIds.contains(BaseSourceId.getIdAndDataType(gradableItemId)))
            {
              // excludeIds holds strings from BaseSourceId.getIdAndDataType. A gradable item found
              // in it is skipped completely, DUE item included.
              Content content = gradableContent.getContent();
              boolean isGroupAssignment = content.getIsGroupContent();
              // Group assignments address the groups attached to the content; individual ones
              // address the default learners. The same rule is applied in getStudentReceivers.
              NotificationActors receivers = isGroupAssignment ? NotificationActors.createGroups(getGroupIdsByContentId(content
                  .getId())) : DiscoverableItem.defaultLearners;
              String eventType = isGroupAssignment ? GROUPASSIGNMENT_AVAILABLE_EVENT : ASSIGNMENT_AVAILABLE_EVENT;

              // create an available notification instance for this availability notification
              SchedulableItem availableSchedulable = populateSchedulableItem(content,
                  eventType, isGroupAssignment, gradableItemId, outcomeDefinition.getDueDate());
              availableSchedulable.setAddActors(addRecipientsForAvailable);

              NotificationRegistrationInfo availableNotification = new NotificationRegistrationInfo(
                  availableSchedulable, DiscoverableItem.defaultInstructors, receivers);
              notifications.add(availableNotification);

              // create a schedulable instance for this Due notification
              if (outcomeDefinition.getDueDate() != null)
              {
                // a Due notification is only registered when receivers for the resend are found
                receivers = isGroupAssignment ? getGroupReceiversForDueEventDuringResend(outcomeDefinition.getId()) : getReceiversForDueEventDuringResend(content.getCourseId(), outcomeDefinition.getId());

                // When the resend lookup finds no receivers, only the DUE registration is dropped.
                // The available registration for the same assignment has already been added.
                if (receivers != null)
                {
                  SchedulableItem dueSchedulable = populateSchedulableItem(
                      content, "DUE", isGroupAssignment, gradableItemId, outcomeDefinition.getDueDate());
                  notifications.add(new NotificationRegistrationInfo(dueSchedulable,
                      getSendersForDueEvent(outcomeDefinition.getDueDate()), receivers));
                }
              }
            }
          }
        }
      }

      catch (PersistenceException pe)
      {
        // The persistence failure is logged and whatever was collected is returned. The result may
        // be a partial list, or null if the failure came before the list was created.
        NautilusToolbox.logError(
            "Error in generateStartupNotifications for Assignment.", pe);
      }

      return notifications;
    }
    else
    {
      throw new IllegalArgumentException(
          "Invalid course id passed in to generateStartupNotifications in NautilusAssignmentModule");
    }
  }


  @Override
  public CourseNavigationApplicationType getParentTool()
  {
    return PARENT_TOOL;
  }

  @Override
  public boolean checkIfUserReallyCares(Id userId, ExtendedNotificationItem item)
  {
    // Only event types containing OVERDUE on items with delegated grading are filtered; everything
    // else always returns true. A user who can reconcile grades sees the item unchanged. Any other
    // grader sees it only if they have delegated recipients, and the displayed receiver count is
    // capped at that number. For example, 12 receivers with 3 assigned to this grader shows 3.
    String eventType = item.getEventType();

    if (eventType.contains("OVERDUE")) // overdue assignment
    {
      String gradableItemPk1 = item.getSourcePk1ExternalString();
      // For OVERDUE items the source pk1 holds the gradable item id, not an attempt id.
      Id gradableItemId = Id.toId(GradableItem.DATA_TYPE, gradableItemPk1);

      if (GradableItemDAO.get().isDelegatedGradingEnabled(gradableItemId))
      {
        if (GradebookSecurityUtil.userCanReconcileGrades(
            userId, item.getCourseId()))
          return true;
        Id eudItemId = item.getId();
        List<Id> recips = DelegatedGraderDAO.get().loadNautilusRecipsByItemGraderNotif(gradableItemId, userId, eudItemId);

        if (recips == null || recips.size() == 0)
          return false;

        // limit the receiver count to the recipients of this grader
        int recipCount = recips.size();
        // The item passed in is changed in place. A count already at or below the grader's share
        // is left as is.
        if (item.getReceiverCount() > recipCount)
          item.setReceiverCount(recipCount);
      }
    }

    return true;
  }

  @Override
  public List<Id> getSelectiveRecipients(Id userId, NotificationItem item)
  {
    // Mirrors checkIfUserReallyCares but skips the reconcile-rights check. It returns this
    // grader's delegated recipients for OVERDUE items with delegated grading, and null in every
    // other case.
    String eventType = item.getEventType();

    if (eventType.contains("OVERDUE")) // overdue assignment
    {
      String gradableItemPk1 = item.getSourcePk1ExternalString();
      Id gradableItemId = Id.toId(GradableItem.DATA_TYPE, gradableItemPk1);

      if (GradableItemDAO.get().isDelegatedGradingEnabled(gradableItemId))
      {
        Id eudItemId = item.getId();
        List<Id> recips = DelegatedGraderDAO.get().loadNautilusRecipsByItemGraderNotif(gradableItemId, userId, eudItemId);

        return recips;
      }
    }

    return null;
  }

  /**
   * Updates a SimpleNotificiation for an assignment.  This is typically called
   * when an assignment is edited in the ui and we want to modify any existing
   * nautilus notifications.
   *
   * @param content
   * @param oldNotification
   * @param isGroupAssignment
   * @param groupIdsChanged
   * @param gradableItemId
   * @param dueDate
   */
  private static void updateAssignmentNotification(Content content,
      SimpleNotificationItem oldNotification, boolean isGroupAssignment, boolean groupIdsChanged,
      Id gradableItemId, Calendar dueDate)
  {
    try
    {
      // There are three paths. Available content with a valid gradable item and an old snapshot is
      // compared and re-registered. Unavailable content loses its available, DUE and OVERDUE items
      // but keeps its attempt items. Anything else, including a null snapshot, does nothing.
      String eventType = isGroupAssignment ? GROUPASSIGNMENT_AVAILABLE_EVENT : ASSIGNMENT_AVAILABLE_EVENT;
      if (content != null && Id.isValid(gradableItemId) && oldNotification != null
          && content.getIsAvailable())
      {
        // The tool check applies only to the re-register path. Hiding content clears its items
        // even when the tool is disabled.
        if (!checkToolAvailablity(PARENT_TOOL, content.getCourseId()))
          return;

        // The new snapshot is built by the same helper as the old one in
        // handleAssignmentOperation. The two are therefore filled from the same content fields
        // before being compared.
        SimpleNotificationItem newNotification = populateSimpleNotificationItem(content, dueDate);
        SchedulableItem assignmentNotification = populateSchedulableItem(
            content, eventType, isGroupAssignment, gradableItemId, dueDate);

        // only update if something has changed and the content is visible
        if (!newNotification.equals(oldNotification))
        {
          // With an unchanged group flag the existing items are updated in place. If the flag
          // flipped, the available event type changes between AS_AVAIL and AS_GA_AVAIL, so the old
          // items are deleted and new ones added instead.
          if (isGroupAssignment == oldNotification.getIsGroupContent())
          {
            updateAssignmentNotification(oldNotification, assignmentNotification,
                getStudentReceivers(content.getId(), isGroupAssignment),
                isGroupAssignment, groupIdsChanged);
          }
          else
          {
            replaceAssignmentNotificationsIfIsGroupAssignmentChanged(content, oldNotification,
                isGroupAssignment, gradableItemId, dueDate);
          }
        }

      }
      else if (content != null && !content.getIsAvailable()
          && Id.isValid(gradableItemId))
      {
        // This SourceId has no parent and the gradable item as pk1, which is the available item's
        // layout. deleteDueAndOverdueEvents then retypes it to reach the DUE and OVERDUE items.
        SourceId sourceId = new SourceId(null, gradableItemId,
            NAUTILUS_SOURCE_TYPE, eventType);
        deleteNotification(sourceId, false, false, isGroupAssignment);
        deleteDueAndOverdueEvents(isGroupAssignment, sourceId);
      }
    }
    catch (Exception e)
    {
      NautilusToolbox.logError("Error in updating Assignment notification for assignment:  "
          + content.getTitle() + ", in Course:  "
          + content.getCourseId().toExternalString(), e);
      handleError(e, "nautilus.update.notification.generic.error");
    }
  }

  /**
   * Updates the Available notification and the Due notification of an assignment. A missing notification is
   * added when the due date changed and the notification hasn't expired (end_date hasn't come yet).
   *
   * @param oldNotification
   * @param schedulable
   * @param receivers
   * @param isGroupAssignment
   * @param groupIdsChanged
   * @throws PersistenceException
   */
  private static void updateAssignmentNotification(SimpleNotificationItem oldNotification,
      SchedulableItem schedulable, NotificationActors receivers, boolean isGroupAssignment,
      boolean groupIdsChanged) throws PersistenceException
  {
    // Nothing is touched when the content is unavailable or no longer loads.
    if (isNotificationAvailable(schedulable.getContentId()))
    {

      boolean addNotificationIfNotFound = false;
      Calendar oldDueDate = oldNotification.getDueDate();
      Calendar newDueDate = schedulable.getDueDate();

      // block its due-date update for past schedulable item
      Calendar endDate = schedulable.getEndDate();
      // Adding missing items is allowed only when both due dates exist, differ, and the end date
      // is null or still in the future. For example, moving the due date from the 10th to the 12th
      // with the end date next month allows it, while an end date already past blocks it.
      if (newDueDate != null && oldDueDate != null && !oldDueDate.equals(newDueDate)
          && (endDate == null || endDate.after(Calendar.getInstance())))
      {
        addNotificationIfNotFound = true;
      }

      // rebuild the receiver groups if they changed
      if (groupIdsChanged)
      {
        // When the group set changed, receivers are rebuilt from the content's current groups,
        // replacing the receivers passed in.
        Set<Id> receiverGroups = getGroupIdsByContentId(schedulable.getContentId());
        receivers = NotificationActors.createGroups(receiverGroups);
      }

      DiscoveryManager discoveryManager = DiscoveryManagerFactory.getInstance();

      // main assignment Available notification update
      discoveryManager.updateScheduledNotification(schedulable,
          DiscoverableItem.defaultInstructors, receivers,
          DiscoverableItem.RecipientDeletionPolicy.NONE, addNotificationIfNotFound, groupIdsChanged);

      // update, add or remove the Due alert depending on the old and new due dates
      SourceId sourceId = schedulable.getSourceId();
      // The same item is reused for the DUE update. Its event type is switched to DUE, and it is
      // marked important and replaceable. This has to come after the available update, which must
      // see the original event type.
      sourceId.setEventType("DUE");
      schedulable.setImportant(IMPORTANT_IND_FOR_DUE_EVENTS);
      schedulable.setCanReplace(true);
      // Due-date transitions: both dates set updates the DUE item; a new date adds one; a removed
      // date deletes both DUE and OVERDUE; both null leaves things unchanged.
      if (oldDueDate != null && newDueDate != null)
      {
        discoveryManager.updateScheduledNotification(schedulable, getSendersForDueEvent(newDueDate),
            receivers, DiscoverableItem.RecipientDeletionPolicy.NONE, addNotificationIfNotFound, groupIdsChanged);
      }
      else if (oldDueDate == null && newDueDate != null)
      {
        discoveryManager.addScheduledNotification(schedulable, getSendersForDueEvent(newDueDate), receivers,
            DiscoverableItem.RecipientDeletionPolicy.NONE);
      }
      else if (oldDueDate != null && newDueDate == null)
      {
        deleteDueAndOverdueEvents(isGroupAssignment, schedulable.getSourceId());
      }

    }
  }

  /**
   * Delete existing Assignment notifications and add the new one if the isGroupAssignment changes.
   *
   * @param content
   * @param oldNotification
   * @param isGroupAssignment
   * @param OutcomeDefinitionId
   * @param newDueDate
   */
  private static void replaceAssignmentNotificationsIfIsGroupAssignmentChanged(Content content,
      SimpleNotificationItem oldNotification, boolean isGroupAssignment, Id OutcomeDefinitionId,
      Calendar newDueDate) throws PersistenceException
  {
    // Work happens only when the group flag actually flipped. Group to individual deletes the
    // group items, group attempt items included, and adds individual ones; individual to group
    // does the reverse. Both deletes remove every event type.
    if (isNotificationAvailable(content.getId()))
    {
      if (oldNotification.getIsGroupContent())
      {
        if (!isGroupAssignment)
        {
          deleteAssignmentNotification(OutcomeDefinitionId, true, true, true);
          addAssignmentNotification(content, false, OutcomeDefinitionId, newDueDate);
        }
      }
      else if (isGroupAssignment)
      {
        deleteAssignmentNotification(OutcomeDefinitionId, false, true, true);
        addAssignmentNotification(content, true, OutcomeDefinitionId, newDueDate);
      }
    }
  }

  /**
   * Delete Nautilus Due and Overdue events for a specified source.
   *
   * @param isGroupAssignment
   * @param sourceId
   */
  private static void deleteDueAndOverdueEvents(boolean isGroupAssignment, SourceId sourceId)
  {
    // The caller's SourceId is retyped to DUE, then to OVERDUE, and then restored. Callers such as
    // updateAssignmentNotification can keep using it with its original event type afterwards.
    String originalEventType = sourceId.getEventType();

    sourceId.setEventType("DUE");
    deleteNotification(sourceId, false, false, isGroupAssignment);

    sourceId.setEventType("OVERDUE");
    deleteNotification(sourceId, false, false, isGroupAssignment);

    // reset the sourceId event type
    sourceId.setEventType(originalEventType);
  }

  /**
   * Delete all nautilus events for the assignment, and it includes its attempt sources if needed.
   *
   * @param gradableItemId
   * @param isGroupAssignment
   */
  private static void deleteAssignmentNotification(Id gradableItemId, boolean isGroupAssignment,
      boolean removeAllEventTypes, boolean removeSubmittedAttempts)
  {
    // An invalid gradable item id is ignored without any error.
    if (Id.isValid(gradableItemId))
    {
      SourceId sourceId = getAssignmentSourceId(gradableItemId, isGroupAssignment);
      deleteNotification(sourceId, removeAllEventTypes, removeSubmittedAttempts, isGroupAssignment);
    }
  }

  /**
   * Get the SourceId based on the provided gradableItemId.
   *
   * @param gradableItemId
   * @param isGroupAssignment
   * @return
   */
  private static SourceId getAssignmentSourceId(Id gradableItemId, boolean isGroupAssignment)
  {
    // Builds the available item's SourceId layout: no parent, gradable item as pk1, and the
    // available event type for the group flag.
    String eventType = isGroupAssignment ? GROUPASSIGNMENT_AVAILABLE_EVENT : ASSIGNMENT_AVAILABLE_EVENT;

    return new SourceId(null, gradableItemId,
        NAUTILUS_SOURCE_TYPE, eventType);
  }

  /**
   * Delete the nautilus notification for an assignment, and delete all the related attempt sources if specified.
   *
   * @param sourceId
   * @param allEventTypes
   */
  private static void deleteNotification(SourceId sourceId, boolean allEventTypes,
      boolean removeSubmittedAttempts, boolean isGroupAssignment)
  {
    if (sourceId != null)
    {
      DiscoveryManager discoveryManager = DiscoveryManagerFactory.getInstance();
      try
      {
        // The item itself is removed first. Attempt items are then removed by parent id and source
        // type, because each one records the gradable item as its parent.
        discoveryManager.removeItem(sourceId, allEventTypes);

        if (removeSubmittedAttempts)
        {
          String parentId = sourceId.getSourceIdString();
          String sourceType = sourceId.getSourceType();
          // Only the attempt event types matching the group flag are removed. An individual delete
          // leaves AS_GA_ATTEMPT items alone, and a group delete leaves AS_ATTEMPT items alone.
          if (!isGroupAssignment)
          {
            discoveryManager.removeByParentAndSourceTypeAndEventType(parentId, sourceType,
                ASSIGNMENT_SUBMIT_ATTEMPT_EVENT);
            discoveryManager.removeByParentAndSourceTypeAndEventType(parentId, sourceType,
                ASSIGNMENT_SUBMIT_LATE_ATTEMPT_EVENT);
          }
          else
          {
            discoveryManager.removeByParentAndSourceTypeAndEventType(parentId, sourceType,
                GROUPASSIGNMENT_SUBMIT_ATTEMPT_EVENT);
            discoveryManager.removeByParentAndSourceTypeAndEventType(parentId, sourceType,
                GROUPASSIGNMENT_SUBMIT_LATE_ATTEMPT_EVENT);
          }
        }
      }
      catch (Exception e)
      {
        // Failures are logged and passed to handleError rather than thrown. Callers that chain
        // several deletes, like deleteDueAndOverdueEvents, therefore go on to their next step.
        NautilusToolbox.logError("Error in deleting Assignment notification for assignment with id:  "
            + sourceId.getSourceIdString() + ", and event type: "
            + sourceId.getEventType(), e);
        handleError(e, "nautilus.update.notification.generic.error");
      }
    }
  }

  /**
   * Get a notification actor containing all the receivers.
   *
   * @param contentId
   * @param isGroupAssignment
   * @return
   */
  private static NotificationActors getStudentReceivers(Id contentId, boolean isGroupAssignment)
  {
    return isGroupAssignment ? NotificationActors.createGroups(getGroupIdsByContentId(contentId))
        : DiscoverableItem.defaultLearners;
  }

  /**
   * Adds a Nautilus Notification for the assignment.
   * Handles loading of existing students (or groups)
   *
   * @param content
   * @param isGroupAssignment
   * @param OutcomeDefinitionId
   */
  private static void addAssignmentNotification(Content content,
      boolean isGroupAssignment, Id OutcomeDefinitionId, Calendar dueDate)
  {
    try
    {
      // Nothing is added for unavailable content or an invalid gradable item id. The available
      // item is sent from the default instructors to the receivers.
      if (content != null && Id.isValid(OutcomeDefinitionId)
          && content.getIsAvailable())
      {
        String eventType = isGroupAssignment ? GROUPASSIGNMENT_AVAILABLE_EVENT : ASSIGNMENT_AVAILABLE_EVENT;
        SchedulableItem assignmentNotification = populateSchedulableItem(
            content, eventType, isGroupAssignment, OutcomeDefinitionId, dueDate);
        NotificationActors receivers = isGroupAssignment ? NotificationActors.createGroups(getGroupIdsByContentId(content
            .getId())) : DiscoverableItem.defaultLearners;

        if (assignmentNotification != null)
        {
          DiscoveryManager discoveryManager = DiscoveryManagerFactory.getInstance();
          discoveryManager.addScheduledNotification(
              assignmentNotification, DiscoverableItem.defaultInstructors,
              receivers, DiscoverableItem.RecipientDeletionPolicy.NONE);

          // if the assignment has a due date, add the Due notification now.
          if (assignmentNotification.getDueDate() != null)
          {
            // The DUE item reuses the same receivers, but its senders come from the due date. It
            // is added only when the available item carries a due date.
            SchedulableItem dueNotification = populateSchedulableItem(
                content, "DUE", isGroupAssignment, OutcomeDefinitionId, dueDate);

            discoveryManager.addScheduledNotification(
                dueNotification, getSendersForDueEvent(dueDate), receivers,
                DiscoverableItem.RecipientDeletionPolicy.NONE);
          }

        }
      }
    }
    catch (Exception e)
    {
      NautilusToolbox.logError("Error adding Assignment notification for course id:  " +
          content.getCourseId().toExternalString() + ", and Assignment: " +
          content.getTitle(), e);
      handleError(e, "nautilus.add.notification.generic.error");
    }
  }

  /**
   * @param content
   * @param eventType
   * @param isGroupAssignment
   * @param sourcePk1
   *    the pk1 of the gradableItem
   * @param dueDate
   * @return
   */
  private static SchedulableItem populateSchedulableItem(Content content,
      String eventType, boolean isGroupAssignment, Id sourcePk1,
      Calendar dueDate)
  {
    SchedulableItem item = null;
    // Unavailable content yields null. Available content whose course, content or gradable item id
    // is invalid is logged and raises IllegalArgumentException.
    if (content.getIsAvailable())
    {
      Id courseId = content.getCourseId();
      Id contentId = content.getId();

      if (!Id.isValid(courseId) || !Id.isValid(contentId) || !Id.isValid(sourcePk1))
      {
        String message = "Invalid content item / grade details encountered when populated assignment scheduled item for content: "
            + content;
        NautilusToolbox.logError(message, null);
        throw new IllegalArgumentException(message);
      }

      Calendar startDate = content.getStartDate();
      Calendar endDate = content.getEndDate();
      String title = content.getTitle();
      Id ownerId = getOwnerId();

      // An empty event type falls back to the available event for the group flag.
      if (StringUtil.isEmpty(eventType))
      {
        eventType = isGroupAssignment ? GROUPASSIGNMENT_AVAILABLE_EVENT : ASSIGNMENT_AVAILABLE_EVENT;
      }


      SourceId sourceId = new SourceId(null, sourcePk1,
          NAUTILUS_SOURCE_TYPE, eventType);

      item = new SchedulableItem(sourceId);
      item.setCourseId(courseId);
      item.setTitle(title);
      item.setContentId(contentId);
      item.setStartDate(startDate);
      item.setEndDate(endDate);
      item.setDueDate(dueDate);
      item.setOriginatorUserId(ownerId);

      // Only DUE items are important, and every type except the two available events is
      // replaceable. For example, "DUE" gives important true and canReplace true, while AS_AVAIL
      // gives false and false.
      item.setImportant(eventType.equals("DUE") ? true
          : false);
      item.setCanReplace(eventType.equals(ASSIGNMENT_AVAILABLE_EVENT)
          || eventType.equals(GROUPASSIGNMENT_AVAILABLE_EVENT) ? false : true);
    }
    return item;
  }

  /**
   * Builds the link for an assignment.
   *
   * @param contentId
   * @param courseId
   * @param inFrameset
   * @return
   */
  private static String getAssignmentReturnUrl(Id contentId, Id courseId, boolean inFrameset)
  {
    String assignmentLink =
        "/webapps/assignment/uploadAssignment?" +
            "content_id=" + contentId.toExternalString() +
            "&course_id=" + courseId.getExternalString();
    // Source links from getSourceUrl are wrapped in the default tab URL; the student action link
    // is not.
    if (inFrameset)
    {
      assignmentLink = FramesetUtil.getDefaultTabUrl(assignmentLink);
    }
    return assignmentLink;
  }

  /**
   * Builds a SimpleNotificationItem object with data from assignment.
   *
   * @param content
   * @param dueDate
   * @return
   */
  private static SimpleNotificationItem populateSimpleNotificationItem(Content content,
      Calendar dueDate)
  {
    // Null content gives a null snapshot. Only title, dates, due date, content id and group flag
    // are copied; the course, gradable item and attempt ids stay unset.
    SimpleNotificationItem item = null;
    if (content != null)
    {
      item = new SimpleNotificationItem();
      item.setTitle(content.getTitle());
      item.setStartDate(content.getStartDate());
      item.setEndDate(content.getEndDate());
      item.setDueDate(dueDate);
      item.setContentId(content.getId());
      item.setIsGroupContent(content.getIsGroupContent());
    }
    return item;
  }

  /**
   * Update assignment notification with SimpleNotificationItem
   *
   * @param oldItem
   * @param newItem
   * @param isGroupAssignment
   */
  private static void updateAssignmentNotification(SimpleNotificationItem oldItem,
      SimpleNotificationItem newItem, boolean isGroupAssignment)
  {
    try
    {
      // A new item without a set content id is ignored. On this path groupIdsChanged is always
      // false, so receivers come straight from getStudentReceivers.
      if (newItem != null && newItem.getContentId() != null
          && newItem.getContentId().getIsSet())
      {
        String eventType = isGroupAssignment ? GROUPASSIGNMENT_AVAILABLE_EVENT : ASSIGNMENT_AVAILABLE_EVENT;
        SchedulableItem assignmentNotification = populateSchedulableItemForAssignment(newItem, eventType);

        if (assignmentNotification != null)
        {
          updateAssignmentNotification(oldItem, assignmentNotification,
              getStudentReceivers(newItem.getContentId(), isGroupAssignment), isGroupAssignment, false);
        }
      }
    }
    catch (Exception e)
    {
      NautilusToolbox.logError("Error adding Assignment notification for course id:  " +
          oldItem.getCourseId().toExternalString() + ", and Assignment: " +
          oldItem.getTitle(), e);
      handleError(e, "nautilus.update.notification.generic.error");
    }
  }

  /**
   * Populate SchedulableItem for SimpleNotificationItem
   *
   * @param notification
   * @param eventType
   * @return
   */
  private static SchedulableItem populateSchedulableItemForAssignment(SimpleNotificationItem notification,
      String eventType)
  {
    // All checks run before anything is built. A missing notification, an invalid course, content
    // or gradable item id, or an empty event type fails without creating an item.
    NautilusToolbox.assertNotNull(notification, "notification");
    NautilusToolbox.assertParam(Id.isValid(notification.getCourseId()), "notification.courseId",
        "Course Id not valid");
    NautilusToolbox.assertParam(Id.isValid(notification.getContentId()), "notification.contentId",
        "Content Id not valid");
    NautilusToolbox.assertParam(Id.isValid(notification.getGradableItemId()), "notification.gradableItemId",
        "GradableItem Id not valid");
    NautilusToolbox.assertParam(StringUtil.notEmpty(eventType), "eventType", "Event type must be specified");

    SchedulableItem item = null;
    Id courseId = notification.getCourseId();
    Id contentId = notification.getContentId();
    Id ownerId = notification.getOwnId();

    // Set Nautilus SourceId
    Id parentPk1 = null;
    Id sourcePk1 = null;
    // A set attempt id selects the attempt layout, with the gradable item as parent and the
    // attempt as pk1, matching items created at submission. Without one, the gradable item is pk1
    // with no parent, matching available and DUE items.
    if (notification.getAttemptId() != null && notification.getAttemptId().getIsSet())
    {
      parentPk1 = notification.getGradableItemId();
      sourcePk1 = notification.getAttemptId();
    }
    else
    {
      sourcePk1 = notification.getGradableItemId();
    }

    SourceId sourceId = new SourceId(parentPk1, sourcePk1, NAUTILUS_SOURCE_TYPE, eventType);

    // Set Nautilus SchedulableItem properties.
    item = new SchedulableItem(sourceId);
    item.setCourseId(courseId);
    item.setTitle(notification.getTitle());
    item.setOriginatorUserId(ownerId);
    item.setContentId(contentId);
    item.setStartDate(notification.getStartDate());
    item.setDueDate(notification.getDueDate());
    item.setEndDate(notification.getEndDate());

    // Same important and replaceable rules as populateSchedulableItem, expressed through the flag
    // constants.
    item.setImportant(eventType.equals("DUE") ? IMPORTANT_IND_FOR_DUE_EVENTS
        : IMPORTANT_IND_FOR_NON_DUE_EVENTS);
    item.setCanReplace(eventType.equals(ASSIGNMENT_AVAILABLE_EVENT)
        || eventType.equals(GROUPASSIGNMENT_AVAILABLE_EVENT) ? false : true);

    return item;
  }

  private static void handleGroupAssignmentSubmittedNotification(GroupAttempt groupAttempt,
      CourseMembership courseMembership, Content content)
  {
    try
    {
      // Returns without notifying when an input is missing, the content is unavailable, or the
      // tool is disabled for the course.
      if (groupAttempt == null || content == null || courseMembership == null)
        return;

      if (!isNotificationAvailable(groupAttempt.getGroupAssignment().getContentId()))
        return;

      Id courseId = content.getCourseId();

      // skip when the notification tool is not available for the course
      if (!checkToolAvailablity(PARENT_TOOL, courseId))
        return;

      // The gradable item is found from the group assignment's content id. Under anonymous grading
      // no originator is recorded.
      GradableItem gradableItem = AssignmentManagerFactory.getInstance().getGradableItem(
          groupAttempt.getGroupAssignment().getContentId());
      Id ownerId = null;
      if (!gradableItem.isAnonymousGrading())
      {
        ownerId = courseMembership.getUserId();
      }

      Id parentId = gradableItem.getId();
      // Lateness here compares the current time with the gradable item's due date. The attempt
      // dates play no part.
      String event = getEventForGroupAttempt(gradableItem);
      NotificationActors senders;

      GroupAssignment groupAssignment = groupAttempt.getGroupAssignment();
      Id groupId = groupAssignment.getGroupId();

      DiscoveryManager discoveryManager = DiscoveryManagerFactory.getInstance();

      // One available item is added per individual attempt in the group attempt. Each uses the
      // attempt id as pk1 and the gradable item as parent.
      Collection<AttemptDetail> attempts = AttemptDAO.get().loadAttemptsByGroupAttempt(
          groupAttempt.getId());
      // Graders receive the first attempt normally and every later attempt in NEUTER status. For
      // example, a group attempt made of three attempts gives one normal delivery and two NEUTER
      // ones.
      boolean firstAttempt = true;

      // The grader set comes from LimitedGraderUtil for this group and item and is computed once
      // for all attempts.
      Set<Id> graders = LimitedGraderUtil.getGroupGraders(courseId,
          groupAttempt.getGroupId(), gradableItem);

      for (AttemptDetail attempt : attempts)
      {
        Id userId = getStudentUserIdFromAttemptId(attempt.getId());
        SourceId sourceId = new SourceId(parentId, attempt.getId(),
            NAUTILUS_SOURCE_TYPE, event);
        AvailableItem availableItem = new AvailableItem(sourceId);
        availableItem.setTitle(content.getTitle());
        availableItem.setOriginatorUserId(ownerId);
        availableItem.setCourseId(courseId);
        availableItem.setContentId(gradableItem.getCourseContentId());

        if (gradableItem.isAnonymousGrading())
        {
          senders = NotificationActors.createAnonymous();
        }
        else
        {
          // Without anonymous grading, the sender is the student who owns this attempt, scoped to
          // the group.
          senders = NotificationActors.createGroupUser(userId, groupId, null);
        }
        NotificationActors receivers = NotificationActors.createGroupUsers(
            new ArrayList<Id>(graders), groupId, firstAttempt ? null : NotificationItemRecipient.Status.NEUTER);
        // always fully replace
        discoveryManager.addAvailableNotification(availableItem, senders, receivers,
            DiscoverableItem.RecipientDeletionPolicy.REPLACE_RELATED);
        // Any grade-cleared notification for this attempt owner on this gradable item is removed.
        // The owner is looked up even under anonymous grading.
        NautilusGradeColumnModule.removeGradeClearedNotification(gradableItem.getId(), userId);
        firstAttempt = false;
      }
    }
    catch (Exception e)
    {
      NautilusToolbox.logError("Error Group Assignemnt Attempt notification for course id:  "
          + content.getCourseId().toExternalString() + ", and group Assignment: "
          + content.getTitle(), e);
      handleError(e, "nautilus.add.notification.generic.error");
    }
  }

  private static void handleAssignmentSubmittedNotification(Content content,
      GradableItem gradableItem, AttemptDetail attempt)
  {
    try
    {
      // Returns silently for a missing attempt or content, unavailable content, or a disabled
      // tool.
      if (attempt == null || content == null)
        return;

      if (!isNotificationAvailable(gradableItem.getCourseContentId()))
        return;

      // skip when the notification tool is not available for the course
      if (!checkToolAvailablity(PARENT_TOOL, content.getCourseId()))
        return;

      Id courseId = content.getCourseId();
      // Passing false makes the originator come from getOwnerId instead of the attempt's student.
      // Under anonymous grading it stays null.
      AvailableItem availableItem = populateAvailableItemForSingleAttempt(content, gradableItem,
          attempt.getId(), false);

      SourceId sourceId = availableItem.getSourceId();
      Id attemptOwnerId = availableItem.getOriginatorUserId();
      // A null originator gives anonymous senders. Otherwise the originator is the sender, in
      // NEUTER status.
      NotificationActors senders = populateSenderForAttemptSubmitted(attemptOwnerId);

      // Reads the course membership from the current request context, so this path needs a context
      // that carries one. The receivers are the graders LimitedGraderUtil returns for that
      // membership and item.
      Id courseMembershipId = ContextManagerFactory.getInstance().getContext()
          .getCourseMembership().getId();
      // receivers are the graders LimitedGraderUtil returns for this item
      NotificationActors receivers = NotificationActors.createUsers(LimitedGraderUtil.getGraders(courseId,
          courseMembershipId, gradableItem));

      // Remove LU and LPI specific notifications from Nautilus.
      if (isLearningUnitOrLessonPlanItem(availableItem))
      {
        // No item is added for content inside a learning unit or lesson plan. Instead, these
        // senders' and receivers' overridden recipients are deleted, and only when the source id
        // exists and both user sets are non-empty.
        Set<Id> senderUserIds = senders.getUsers();
        Set<Id> receiverUserIds = receivers.getUsers();

        if (sourceId != null && senderUserIds != null && senderUserIds.size() > 0
            && receiverUserIds != null && receiverUserIds.size() > 0)
        {
          DiscoveryManager discoveryManager = DiscoveryManagerFactory.getInstance();
          discoveryManager.deleteOverridenRecipients(sourceId, senderUserIds, receiverUserIds,
              DiscoverableItem.RecipientDeletionPolicy.REPLACE_RELATED);
        }
      }
      else {
      // always fully replace
      DiscoveryManagerFactory.getInstance().addAvailableNotification(availableItem,
          senders, receivers, DiscoverableItem.RecipientDeletionPolicy.REPLACE_RELATED);
      }
      // Runs on both branches, so grade-cleared notices are dropped for learning-unit and
      // lesson-plan content as well.
      NautilusGradeColumnModule.removeGradeClearedNotification(gradableItem.getId(), attemptOwnerId);
    }
    catch (Exception e)
    {
      NautilusToolbox.logError("Error Assignemnt Attempt notification for course id:  "
          + content.getCourseId().toExternalString() + ", and Assignment: "
          + content.getTitle(), e);
      handleError(e, "nautilus.add.notification.generic.error");
    }
  }

  /**
   * Returns whether the content of the item sits in a learning unit or lesson plan.
   *
   * @param availableItem
   * @return
   */
  private static boolean isLearningUnitOrLessonPlanItem(AvailableItem availableItem) throws Exception
  {
    // Check the content handler of the parent of the content of the current available item
    boolean isLearningUnitOrLessonPlanItem = false;
    // Loads the content and then its parent. The parent's content handler alone decides the
    // result.
    Content content = ContentDbLoader.Default.getInstance().loadById(availableItem.getContentId());
    Content parentContent = ContentDbLoader.Default.getInstance().loadById(content.getParentId());

    isLearningUnitOrLessonPlanItem = NautilusUtils.isLearningUnitOrLessonPlan(parentContent
        .getContentHandler());

    return isLearningUnitOrLessonPlanItem;
  }

  private static String getAssignmentSubmittedReturnUrl(Id courseId, Id attemptId)
  {
    return AttemptNavHelper.getAttemptGradingUrl(courseId, attemptId);
  }

  private static String getGroupAssignmentSubmittedReturnUrl(Id courseId,
      AttemptDetail attempt, Id groupAttemptId)
  {
    return AttemptNavHelper.getGroupAttemptGradingUrl(courseId, attempt, groupAttemptId);
  }

  /**
   * Builds the events supported by this module.
   */
  private static ArrayList<NautilusEvent> loadEvents()
  {
    // Eight events are registered: individual available, DUE, OVERDUE, the two individual attempt
    // events, group available, and the two group attempt events. DUE and OVERDUE pass true for the
    // boolean argument that the rest pass as false. The late and group events name a related event
    // type where the first four pass null.
    ArrayList<NautilusEvent> events = new ArrayList<NautilusEvent>();
    // Distributor messages are keyed by event type. A type absent from the map gets null messages
    // from get.
    HashMap<String, List<MessageBolus>> messages = loadDistributorMessages(NAUTILUS_SOURCE_TYPE);

    events.add(new NautilusEvent(ASSIGNMENT_AVAILABLE_EVENT, "event.AS_AVAIL",
        "event.description.AS_AVAIL", messages.get(ASSIGNMENT_AVAILABLE_EVENT),
        getEmailDigestMessage(NAUTILUS_SOURCE_TYPE, ASSIGNMENT_AVAILABLE_EVENT),
        NautilusUtils.getInstructorAndStudentRoles(), null, VIEW_ASSIGNMENT_ACTION, false,
        new NautilusAction[] { VIEW_ASSIGNMENT_ACTION },
        new NautilusAction[] { TAKE_ASSIGNMENT_ACTION }, null));

    // DUE and OVERDUE are shared by individual and group assignments. No group-specific due events
    // exist.
    events.add(new NautilusEvent("DUE", "event.DUE",
        "event.description.DUE", messages.get("DUE"),
        getEmailDigestMessage(NAUTILUS_SOURCE_TYPE, "DUE"), NautilusUtils.getInstructorAndStudentRoles(),
        null, VIEW_ASSIGNMENT_ACTION, true, new NautilusAction[]
            { VIEW_ASSIGNMENT_ACTION },
        new NautilusAction[] { TAKE_ASSIGNMENT_ACTION }, null));

    // OVERDUE is the only non-attempt event that carries grading actions. GOSA is its specific
    // action.
    events.add(new NautilusEvent("OVERDUE", "event.OVERDUE",
        "event.description.OVERDUE", messages.get("OVERDUE"),
        getEmailDigestMessage(NAUTILUS_SOURCE_TYPE, "OVERDUE"), NautilusUtils.getInstructorAndStudentRoles(),
        null, VIEW_ASSIGNMENT_ACTION, true, new NautilusAction[]
            { VIEW_ASSIGNMENT_ACTION, GRADE_ATTEMPT_ACTION },
        new NautilusAction[] { TAKE_ASSIGNMENT_ACTION },
        new NautilusAction[] { GRADE_OVERDUE_SPECIFIC_ATTEMPT_ACTION }));

    // Attempt events make GRADE_ATTEMPT_ACTION the default action for receivers and pass null
    // where the available events list VIEW_ASSIGNMENT_ACTION.
    events.add(new NautilusEvent(ASSIGNMENT_SUBMIT_ATTEMPT_EVENT, "event.AS_ATTEMPT",
        "event.description.AS_ATTEMPT", messages.get(ASSIGNMENT_SUBMIT_ATTEMPT_EVENT),
        getEmailDigestMessage(NAUTILUS_SOURCE_TYPE, ASSIGNMENT_SUBMIT_ATTEMPT_EVENT),
        NautilusUtils.getInstructorAndStudentRoles(), null,
        VIEW_ASSIGNMENT_ACTION, false, null,
        new NautilusAction[] { VIEW_ASSIGNMENT_ACTION, GRADE_ATTEMPT_ACTION },
        new NautilusAction[] { GRADE_SPECIFIC_ATTEMPT_ACTION }).setDefaultActionForReceivers(GRADE_ATTEMPT_ACTION));

    events.add(new NautilusEvent(ASSIGNMENT_SUBMIT_LATE_ATTEMPT_EVENT, "event.AS_LATE_ATTEMPT",
        "event.description.AS_LATE_ATTEMPT", messages.get(ASSIGNMENT_SUBMIT_LATE_ATTEMPT_EVENT),
        getEmailDigestMessage(NAUTILUS_SOURCE_TYPE, ASSIGNMENT_SUBMIT_LATE_ATTEMPT_EVENT),
        NautilusUtils.getInstructorAndStudentRoles(), ASSIGNMENT_SUBMIT_ATTEMPT_EVENT,
        VIEW_ASSIGNMENT_ACTION, false, null,
        new NautilusAction[] { VIEW_ASSIGNMENT_ACTION, GRADE_ATTEMPT_ACTION },
        new NautilusAction[] { GRADE_OVERDUE_SPECIFIC_ATTEMPT_ACTION }).setDefaultActionForReceivers(GRADE_ATTEMPT_ACTION));

    // The group available event reuses the individual label and description keys, and names
    // AS_AVAIL as its related type.
    events.add(new NautilusEvent(GROUPASSIGNMENT_AVAILABLE_EVENT, "event.AS_AVAIL",
        "event.description.AS_AVAIL", messages.get(GROUPASSIGNMENT_AVAILABLE_EVENT),
        getEmailDigestMessage(NAUTILUS_SOURCE_TYPE, GROUPASSIGNMENT_AVAILABLE_EVENT),
        NautilusUtils.getInstructorAndStudentRoles(), ASSIGNMENT_AVAILABLE_EVENT,
        VIEW_ASSIGNMENT_ACTION, false,
        new NautilusAction[] { VIEW_ASSIGNMENT_ACTION },
        new NautilusAction[] { TAKE_ASSIGNMENT_ACTION }, null));

    events.add(new NautilusEvent(GROUPASSIGNMENT_SUBMIT_ATTEMPT_EVENT, "event.AS_ATTEMPT",
        "event.description.AS_ATTEMPT", messages.get(GROUPASSIGNMENT_SUBMIT_ATTEMPT_EVENT),
        getEmailDigestMessage(NAUTILUS_SOURCE_TYPE, GROUPASSIGNMENT_SUBMIT_ATTEMPT_EVENT),
        NautilusUtils.getInstructorAndStudentRoles(),
        ASSIGNMENT_SUBMIT_ATTEMPT_EVENT, VIEW_ASSIGNMENT_ACTION, false,
        new NautilusAction[] { VIEW_ATTEMPT_ACTION },
        new NautilusAction[] { VIEW_ASSIGNMENT_ACTION, GROUP_GRADE_ATTEMPT_ACTION },
        new NautilusAction[] { GROUP_GRADE_SPECIFIC_ATTEMPT_ACTION })
        .setDefaultActionForReceivers(GROUP_GRADE_ATTEMPT_ACTION));

    events.add(new NautilusEvent(GROUPASSIGNMENT_SUBMIT_LATE_ATTEMPT_EVENT, "event.AS_LATE_ATTEMPT",
        "event.description.AS_LATE_ATTEMPT", messages.get(GROUPASSIGNMENT_SUBMIT_LATE_ATTEMPT_EVENT),
        getEmailDigestMessage(NAUTILUS_SOURCE_TYPE, GROUPASSIGNMENT_SUBMIT_LATE_ATTEMPT_EVENT),
        NautilusUtils.getInstructorAndStudentRoles(),
        ASSIGNMENT_SUBMIT_ATTEMPT_EVENT, VIEW_ASSIGNMENT_ACTION, false,
        new NautilusAction[] { VIEW_ATTEMPT_ACTION },
        new NautilusAction[] { VIEW_ASSIGNMENT_ACTION, GROUP_GRADE_ATTEMPT_ACTION },
        new NautilusAction[] { GROUP_GRADE_SPECIFIC_ATTEMPT_ACTION })
        .setDefaultActionForReceivers(GROUP_GRADE_ATTEMPT_ACTION));

    return events;
  }

  /**
   * Whether assignment module is able to register its notifications.
   * @param gradableItem
   * @return
   */
  @Override
  public boolean supportsLinkedTool(ScoreProviderTool.GradableItemInfo gradableItem)
  {
    // A case-insensitive match of the linked item's score provider handle against the assignment
    // handle.
    return StringUtil.isEqualIgnoreCase(ScoreProviderStrings.ASSIGNMENT, gradableItem.getScoreProviderHandle());
  }

  @Override
  public void handleAddGraderForAssignmentAttempt(Content content, GradableItem gradableItem,
      Id graderUserId, Set<Id> addedAttemptDetailIds, Set<Id> unchangedAttemptDetailIds)
  {
    try
    {
      // Availability is checked through the gradable item's content id. Individual content appends
      // the grader to each newly added attempt; group content is routed through the group-attempt
      // grouping.
      if (!isNotificationAvailable(gradableItem.getCourseContentId()))
        return;

      // skip when the notification tool is not available for the course
      if (!checkToolAvailablity(PARENT_TOOL, content.getCourseId()))
        return;

      if (!content.getIsGroupContent())
      {
        // Add individual assignment attempts to notification framework.
        if (CollectionUtils.notEmpty(addedAttemptDetailIds))
        {
          Set<Id> graderUserIds = new HashSet<Id>();
          graderUserIds.add(graderUserId);

          NotificationActors receivers = NotificationActors.createUsers(graderUserIds);

          // Each attempt is handled separately, and the helper catches its own failures, so one
          // bad attempt does not stop the rest.
          for (Id attemptDetailId : addedAttemptDetailIds)
          {
            handleAddGraderForAttemptNotification(content, gradableItem, graderUserId, receivers,
                attemptDetailId);
          }
        }
      }
      else
      {
        // Add group assignment attempts to notification framework.
        handleAddGraderForPartialGroupAttemptNotification(content, gradableItem, graderUserId, addedAttemptDetailIds,
            unchangedAttemptDetailIds);
      }
    }
    catch (Exception e)
    {
      NautilusToolbox.logError("Error occurred while adding notifications for a new grader of assignment attempts for Course id:  "
          + content.getCourseId().toExternalString() + ", Assignment: "
          + content.getTitle() + ", and grader user id: " + graderUserId.toExternalString(), e);
      handleError(e, "nautilus.add.notification.generic.error");
    }
  }

 // this method is for assignment with group-based grading
  private static void handleAddGraderForPartialGroupAttemptNotification(Content content,
      GradableItem gradableItem, Id graderUserId, Set<Id> addedIndividualAttemptDetailIds,
      Set<Id> unchangedIndividualAttemptDetailIds)
  {
    try
    {
      // Only added attempts are notified; the unchanged set just marks group attempts the grader
      // was already told about. For example, if attempt A was unchanged and attempt B added in the
      // same group attempt, B reaches the grader as NEUTER.
      if (CollectionUtils.notEmpty(addedIndividualAttemptDetailIds))
      {
        List<Id> graderUserIds = new ArrayList<Id>();
        graderUserIds.add(graderUserId);

        String event = getEventForGroupAttempt(gradableItem);

        Map<Id, List<AttemptDetail>> groupAttemptMapForAdd = sortAttemptsForGroupAttempts(content,
            addedIndividualAttemptDetailIds);
        Map<Id, List<AttemptDetail>> groupAttemptMapForUnchanged = sortAttemptsForGroupAttempts(content,
            unchangedIndividualAttemptDetailIds);

        // Process individual attempts which contribute to this new group attempt
        if (groupAttemptMapForAdd != null && groupAttemptMapForAdd.size() > 0)
        {
          for (Map.Entry<Id, List<AttemptDetail>> mapEntry : groupAttemptMapForAdd.entrySet())
          {
            Id groupAttemptId = mapEntry.getKey();
            boolean alreadyNotified = (groupAttemptMapForUnchanged != null 
                && groupAttemptMapForUnchanged.containsKey(groupAttemptId)) ? true : false;
            List<AttemptDetail> attempts = mapEntry.getValue();
            // The group attempt is loaded only to reach its group assignment and group id.
            GroupAttempt groupAttempt = GroupAttemptDAO.get().loadById(groupAttemptId);

            handleAddGraderForOneGroupAttemptNotification(content, gradableItem, groupAttempt, attempts,
                graderUserIds, event, alreadyNotified);
          }
        }
      }
    }
    catch (Exception e)
    {
      NautilusToolbox.logError("Error occurred while adding notifications for Partial Group Attempts for course id:  "
          + content.getCourseId().toExternalString() + ", and group Assignment: "
          + content.getTitle() + ", and grader user id: "
          + graderUserId.toExternalString(), e);
      handleError(e, "nautilus.add.notification.generic.error");
    }
  }

  private static void handleAddGraderForOneGroupAttemptNotification(Content content, GradableItem gradableItem,
      GroupAttempt groupAttempt, Collection<AttemptDetail> attemptDetails, List<Id> graderUserIds, String event,
      boolean addRecipientAsNeuter)
  {
    DiscoveryManager discoveryManager = DiscoveryManagerFactory.getInstance();
    // Unless addRecipientAsNeuter is set, only the first attempt reaches the graders normally;
    // every later one, and all of them when it is set, arrives as NEUTER.
    boolean firstAttempt = true;
    try
    {
      GroupAssignment groupAssignment = groupAttempt.getGroupAssignment();
      Id groupId = groupAssignment.getGroupId();

      for (AttemptDetail attempt : attemptDetails)
      {
        AvailableItem availableItem = populateAvailableItemForAttemptInGroupAttempt(content, gradableItem, attempt,
            event);

        // Group grading: only the first attempt is delivered without the neuter status, unless already notified
        NotificationActors receivers = NotificationActors.createGroupUsers(graderUserIds, groupId,
            firstAttempt && !addRecipientAsNeuter ? null : NotificationItemRecipient.Status.NEUTER);

        // Append the new grader to the existing attempt notification.
        discoveryManager.addOrAppendActors(availableItem, null, receivers,
            DiscoverableItem.RecipientDeletionPolicy.REPLACE_RELATED, false);
        
        firstAttempt = false;
      }
    }
    catch (Exception e)
    {
      NautilusToolbox.logError("Error occurred while adding notifications for a new grader of Group Assignment attempts for course id:  "
          + content.getCourseId().toExternalString() + ", and group Assignment: "
          + content.getTitle() + ", group attempt id: " + groupAttempt.getId().toExternalString()
          + ", and grader user id: " + graderUserIds.get(0).toExternalString(), e);
      handleError(e, "nautilus.add.notification.generic.error");
    }
  }

  /**
   * Sort attempts based on the group they belong to.
   *
   * @param content
   * @param attemptDetailIds
   * @return sorted map of group attempts to a list of individual attempts.
   */
  private static Map<Id, List<AttemptDetail>> sortAttemptsForGroupAttempts(Content content, Set<Id> attemptDetailIds)
  {
    // Returns null for a null or empty id set; otherwise returns a map, possibly empty, from group
    // attempt id to attempts. Attempts without a valid group attempt id are dropped, and ids that
    // cannot be found are logged as warnings and skipped. For example, a1 and a2 in g1 with a3 in
    // g2 give {g1:[a1,a2], g2:[a3]}.
    Map<Id, List<AttemptDetail>> groupAttemptMap = null;

    if (CollectionUtils.notEmpty(attemptDetailIds))
    {
      AttemptDAO dao = AttemptDAO.get();
      groupAttemptMap = new HashMap<Id, List<AttemptDetail>>();
      for (Id attemptDetailId : attemptDetailIds)
      {
        try
        {
          AttemptDetail attempt = dao.loadById(attemptDetailId);
          Id groupAttemptId = attempt.getGroupAttemptId();

          if (Id.isValidPkId(groupAttemptId))
          {
            List<AttemptDetail> attemptDetails = groupAttemptMap.get(groupAttemptId);
            if (attemptDetails == null)
            {
              attemptDetails = new ArrayList<AttemptDetail>();
              groupAttemptMap.put(groupAttemptId, attemptDetails);
            }
            attemptDetails.add(attempt);
          }
        }
        catch (KeyNotFoundException knfe)
        {
          NautilusToolbox.logWarning("Failed to find the attempt with id: "
              + attemptDetailId.toExternalString()
              + " when adding a new grader to the attempt, which is part of a Group "
              + "Attempt, for Group Assignment: " + content.getTitle()
              + ", and course: " + content.getCourseId().toExternalString(), knfe);
        }
      }
    }

    return groupAttemptMap;
  }

  // this method is for individual assignment
  private static void handleAddGraderForAttemptNotification(Content content, GradableItem gradableItem,
      Id graderUserId, NotificationActors receivers, Id attemptDetailId)
  {
    try
    {
      // Passing true makes the originator the attempt's own student. The event type is recomputed
      // here from the current time against the due date.
      AvailableItem availableItem = populateAvailableItemForSingleAttempt(content, gradableItem,
          attemptDetailId, true);

      // Append the new grader to the existing attempt notification.
      DiscoveryManagerFactory.getInstance().addOrAppendActors(availableItem, null, receivers,
          DiscoverableItem.RecipientDeletionPolicy.REPLACE_RELATED, false);
    }
    catch (Exception e)
    {
      NautilusToolbox.logError("Error occurred while adding notifications for a new grader of an individual assignment attempt for Course id:  "
          + content.getCourseId().toExternalString() + ", Assignment: "
          + content.getTitle() + ", attempt id: " + attemptDetailId.toExternalString()
          + ", and grader user id: " + graderUserId.toExternalString(), e);
      handleError(e, "nautilus.add.notification.generic.error");
    }
  }

  private static NotificationActors populateSenderForAttemptSubmitted(Id attemptOwnerId)
  {
    NotificationActors senders = null;
    // A null owner means anonymous grading and yields anonymous senders. Otherwise the owner is
    // the only sender, in NEUTER status.
    if (attemptOwnerId == null)
      senders = NotificationActors.createAnonymous();
    else
      senders = NotificationActors.createUser(attemptOwnerId, NotificationItemRecipient.Status.NEUTER);

    return senders;
  }

  private static Id getStudentUserIdFromAttemptId(Id attemptId)
  {
    return AttemptDAO.get().getUserIdFromAttemptId(attemptId);
  }

  private static AvailableItem populateAvailableItemForSingleAttempt(Content content, GradableItem
      gradableItem, Id attemptDetailId, boolean useAttemptOwner)
  {
    Id courseId = content.getCourseId();
    String title = content.getTitle();
    Id ownerId = null;

    if (!gradableItem.isAnonymousGrading())
    {
      // The attempt's student is used when adding a grader; getOwnerId is used at submission time.
      ownerId = useAttemptOwner ? getStudentUserIdFromAttemptId(attemptDetailId)
          : getOwnerId();
    }
    Id parentId = gradableItem.getId();

    Calendar dueDate = gradableItem.getDueDate();
    String event = null;
    // The current time, not the attempt date, decides lateness. With a noon due date, a call at
    // 12:01 uses AS_LATE_ATTEMPT, and a call at 11:59 uses AS_ATTEMPT.
    if (dueDate != null && GregorianCalendar.getInstance().after(dueDate))
      event = ASSIGNMENT_SUBMIT_LATE_ATTEMPT_EVENT;
    else
      event = ASSIGNMENT_SUBMIT_ATTEMPT_EVENT;

    SourceId sourceId = new SourceId(parentId, attemptDetailId,
        NAUTILUS_SOURCE_TYPE, event);
    AvailableItem availableItem = new AvailableItem(sourceId);
    availableItem.setTitle(title);
    availableItem.setOriginatorUserId(ownerId);
    availableItem.setCourseId(courseId);
    availableItem.setContentId(gradableItem.getCourseContentId());

    return availableItem;
  }

  // Removes the grader from all the attempt notifications of the gradable item.
  @Override
  public void handleRemoveGraderFromAllAttempts(Id gradableItemId, Id graderUserId)
  {
    try
    {
      // Passes the gradable item id as parent id, which is the same parent every attempt item
      // built here carries, together with the "AS" source type.
      DiscoveryManagerFactory.getInstance().removeRecipientsByParentIdSourceTypeAndUserId(
          gradableItemId, NAUTILUS_SOURCE_TYPE, graderUserId, IMPORTANT_IND_FOR_NON_DUE_EVENTS);
    }
    catch (Exception e)
    {
      String message = "Assignment Module: Error handling remove grader for assignment attempts";
      NautilusToolbox.logError(message, e);
      // Rethrown after logging, so the caller learns that the grader could not be removed.
      throw new NotificationException(message, e);
    }
  }

  @Override
  public void handleRemoveGraderFromSomeAttempts(Id gradableItemId, Id graderUserId,
      Set<Id> attemptDetailIds)
  {
    // A null or empty set does nothing. The helper rethrows, so the first failing attempt stops
    // the loop.
    if (CollectionUtils.notEmpty(attemptDetailIds))
    {
      for (Id attemptDetailId : attemptDetailIds)
      {
        handleRemoveGraderFromAttemptNotification(gradableItemId, graderUserId, attemptDetailId);
      }
    }
  }

  private static void handleRemoveGraderFromAttemptNotification(Id gradableItemId,
      Id graderUserId, Id attemptDetailId)
  {
    try
    {
      // Rebuilds the attempt item's SourceId in the attempt layout, with AS_ATTEMPT as its event
      // type.
      SourceId sourceId = new SourceId(gradableItemId, attemptDetailId,
          NAUTILUS_SOURCE_TYPE, ASSIGNMENT_SUBMIT_ATTEMPT_EVENT);

      DiscoveryManagerFactory.getInstance().removeRecipientsBySourceIdAndUserId(
          sourceId, graderUserId, IMPORTANT_IND_FOR_NON_DUE_EVENTS);
    }
    catch (Exception e)
    {
      String message = "Error occurred while removing a grader from an assignment attempt for attempt id: "
          + attemptDetailId.toExternalString() + ", and grader user id: "
          + graderUserId.toExternalString();
      NautilusToolbox.logError(message, e);
      throw new NotificationException(message, e);
    }
  }

  @Override
  public void handleAddGraderForGroupAssignmentAttempt(Content content, GradableItem gradableItem,
      Id graderUserId, List<GroupAttempt> groupAttempts)
  {
    try
    {
      // Here availability is checked on the content id itself, not on the gradable item's content
      // id.
      if (!isNotificationAvailable(content.getId()))
        return;

      // skip when the notification tool is not available for the course
      if (!checkToolAvailablity(PARENT_TOOL, content.getCourseId()))
        return;

      if (CollectionUtils.notEmpty(groupAttempts))
      {
        // The event type is computed once and shared by every group attempt in the list.
        String event = getEventForGroupAttempt(gradableItem);
        List<Id> graderUserIds = new ArrayList<Id>();
        graderUserIds.add(graderUserId);

        for (GroupAttempt groupAttempt : groupAttempts)
        {
          handleAddGraderForGroupAttemptNotification(content, gradableItem, groupAttempt, event,
              graderUserIds);
        }
      }
    }
    catch (Exception e)
    {
      NautilusToolbox.logError("Error occurred while adding notifications for a new grader of Group Assignment attempts for Course id:  "
          + content.getCourseId().toExternalString() + ", Assignment: "
          + content.getTitle() + ", and grader user id: " + graderUserId.toExternalString(), e);
      handleError(e, "nautilus.add.notification.generic.error");
    }
  }

  /**
   * With no due date the result is always AS_GA_ATTEMPT. With a due date already past it is
   * AS_GA_LATE_ATTEMPT. The comparison is strict, so a call at exactly the due time is not late.
   */
  private static String getEventForGroupAttempt(GradableItem gradableItem)
  {
    String event = null;
    Calendar dueDate = gradableItem.getDueDate();

    if (dueDate != null && GregorianCalendar.getInstance().after(dueDate))
      event = GROUPASSIGNMENT_SUBMIT_LATE_ATTEMPT_EVENT;
    else
      event = GROUPASSIGNMENT_SUBMIT_ATTEMPT_EVENT;

    return event;
  }

  private static void handleAddGraderForGroupAttemptNotification(Content content,
      GradableItem gradableItem, GroupAttempt groupAttempt, String event, List<Id> graderUserIds)
  {
    try
    {
      Collection<AttemptDetail> attempts = AttemptDAO.get().loadAttemptsByGroupAttempt(
          groupAttempt.getId());
      
      // Passing false means the first attempt of each group attempt reaches the grader normally.
      handleAddGraderForOneGroupAttemptNotification(content, gradableItem, groupAttempt, attempts,
          graderUserIds, event, false);
    }
    catch (Exception e)
    {
      NautilusToolbox.logError("Error occurred while adding notifications for a new grader of Group Assignment attempts for course id:  "
          + content.getCourseId().toExternalString() + ", and group Assignment: "
          + content.getTitle() + ", group attempt id: " + groupAttempt.getId().toExternalString()
          + ", and grader user id: " + graderUserIds.get(0).toExternalString(), e);
      handleError(e, "nautilus.add.notification.generic.error");
    }
  }

  private static AvailableItem populateAvailableItemForAttemptInGroupAttempt(Content content,
      GradableItem gradableItem, AttemptDetail attempt, String event)
  {
    Id courseId = content.getCourseId();
    Id parentId = gradableItem.getId();
    Id ownerId = null;
    if (!gradableItem.isAnonymousGrading())
    {
      // Under anonymous grading no originator is set; otherwise it is the attempt's student.
      ownerId = getStudentUserIdFromAttemptId(attempt.getId());
    }

    SourceId sourceId = new SourceId(parentId, attempt.getId(),
        NAUTILUS_SOURCE_TYPE, event);
    AvailableItem availableItem = new AvailableItem(sourceId);
    availableItem.setTitle(content.getTitle());
    availableItem.setOriginatorUserId(ownerId);
    availableItem.setCourseId(courseId);
    availableItem.setContentId(gradableItem.getCourseContentId());

    return availableItem;
  }

  @Override
  public void handleRemoveGraderFromSomeGroupAttempts(Id gradableItemId, Id graderUserId,
      Set<Id> groupAttemptIds)
  {
    // A null or empty set does nothing. Each group attempt is handled in turn, and the first
    // rethrown failure stops the loop.
    if (CollectionUtils.notEmpty(groupAttemptIds))
    {
      for (Id groupAttemptId : groupAttemptIds)
      {
        handleRemoveGraderFromGroupAttemptNotification(gradableItemId, graderUserId,
            groupAttemptId);
      }
    }
  }
  
  private static void handleRemoveGraderFromGroupAttemptNotification(Id gradableItemId,
      Id graderUserId, Id groupAttemptId)
  {
    try
    {
     DiscoveryManager discoveryManager = DiscoveryManagerFactory.getInstance();

      // Every individual attempt in the group attempt is visited. Its SourceId is rebuilt with the
      // gradable item as parent and AS_GA_ATTEMPT as the event type.
      Collection<AttemptDetail> attempts = AttemptDAO.get().loadAttemptsByGroupAttempt(
        groupAttemptId);
      for (AttemptDetail attempt : attempts)
      {
        SourceId sourceId = new SourceId(gradableItemId, attempt.getId(),
            NAUTILUS_SOURCE_TYPE, GROUPASSIGNMENT_SUBMIT_ATTEMPT_EVENT);
      
        discoveryManager.removeRecipientsBySourceIdAndUserId(sourceId, graderUserId,
            IMPORTANT_IND_FOR_NON_DUE_EVENTS);
      }
    }
    catch (Exception e)
    {
      String message = "Error occurred while removing a grader from a group assignment attempt with id: "
          + groupAttemptId.toExternalString() + ", and grader user id: "
          + graderUserId.toExternalString();
      NautilusToolbox.logError(message, e);
      throw new NotificationException(message, e);
    }
  }
}
