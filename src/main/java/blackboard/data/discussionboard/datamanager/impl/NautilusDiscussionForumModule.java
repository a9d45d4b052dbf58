/*
 * Connects discussion forum grading to the notification framework: it names the source type,
 * bundle and actions, builds two events (individual and group attempt available) and turns action
 * keys into target URLs. Most URL paths resolve the forum by walking attempt, grade, gradable item
 * and a forum registry entry keyed by link id and course. As a ForumEventHandler it ignores forum
 * creation and subscription callbacks and routes group grading through the same
 * handleItemNeedsGrading used for individual attempts. The event list is built lazily, once,
 * through a nested holder class.
 */
package blackboard.data.discussionboard.datamanager.impl;

import blackboard.data.course.CourseMembership;
import blackboard.data.discussionboard.Conference;
import blackboard.data.discussionboard.Forum;
import blackboard.data.gradebook.ScoreProviderStrings;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.data.navigation.CourseNavigationApplicationType;
import blackboard.data.registry.ForumRegistryEntry;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.discussionboard.ConferenceDbLoader;
import blackboard.persist.discussionboard.ForumDbLoader;
import blackboard.persist.registry.ForumRegistryEntryDbLoader;
import blackboard.platform.discussionboard.DiscussionScoreProviderTool;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradeDetail;
import blackboard.platform.gradebook2.ScoreProvider;
import blackboard.platform.gradebook2.ScoreProviderTool;
import blackboard.platform.gradebook2.impl.AttemptDAO;
import blackboard.platform.gradebook2.impl.GradableItemDAO;
import blackboard.platform.gradebook2.impl.GradeDetailDAO;
import blackboard.platform.nautilus.BaseInteractiveToolDiscoverableModule;
import blackboard.platform.nautilus.BaseSourceId;
import blackboard.platform.nautilus.DiscoverableItem;
import blackboard.platform.nautilus.DiscoverableModuleCharacteristics;
import blackboard.platform.nautilus.MessageBolus;
import blackboard.platform.nautilus.NotificationEventInfo;
import blackboard.platform.nautilus.NotificationException;
import blackboard.platform.nautilus.SourceId;
import blackboard.platform.nautilus.internal.NautilusAction;
import blackboard.platform.nautilus.internal.NautilusEvent;
import blackboard.platform.nautilus.internal.NautilusSource;
import blackboard.platform.nautilus.internal.NotificationItemRecipient;
import blackboard.platform.nautilus.service.DiscoveryManager;
import blackboard.platform.nautilus.service.DiscoveryManagerFactory;
import blackboard.platform.nautilus.service.NautilusUtils;
import blackboard.platform.nautilus.service.impl.NautilusToolbox;
import blackboard.portal.view.FramesetUtil;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The Nautilus module for the Discussion Board module.
 */
public class NautilusDiscussionForumModule extends BaseInteractiveToolDiscoverableModule implements ForumEventHandler
{
  /**
   * The source type for this module.
   */
  public static final String NAUTILUS_SOURCE_TYPE = "DF";
  /**
   * The message bundle file for the module.
   */
  public static final String BUNDLE_NAME = "discussion_board";
  /**
   * Group item.
   */
  public static final String GROUP_ITEM = "_GR";
  /**
   * Parent tool
   */
  public static final CourseNavigationApplicationType PARENT_TOOL = CourseNavigationApplicationType.DISCUSSION_BOARD;
  /**
   * Information about this source.
   */
  private static final NautilusSource sourceInfo = new NautilusSource(NAUTILUS_SOURCE_TYPE,
      "module.name.forum", PARENT_TOOL);

  /**
   * Event raised when an individual forum attempt is available.
   */
  public static final String FORUM_ATTEMPT_AVAIL_EVENT = "DF_ATTEMPT";

  /**
   * Event raised when a group forum attempt is available.
   */
  public static final String GROUP_FORUM_ATTEMPT_AVAIL_EVENT = "DF_GR_ATTEMPT";

  /**
   * Nautilus action for viewing forum.
   */
  private static final NautilusAction VIEW_FORUM_ACTION = new NautilusAction(
      "VFA", "action.view", NautilusAction.ActionKind.NAVIGATE);

  /**
   * Nautilus action for viewing the group forum.
   */
  private static final NautilusAction VIEW_GROUP_FORUM_ACTION = new NautilusAction(
      "VGFA", "action.view", NautilusAction.ActionKind.NAVIGATE);

  /**
   * Nautilus action for viewing the grading the attempt.
   */
  private static final NautilusAction GRADE_ATTEMPT_ACTION = new NautilusAction(
      "GFAA", "action.grade",
      NautilusAction.ActionKind.NAVIGATE);

  /**
   * Nautilus action for viewing the grading a specific attempt
   */
  private static final NautilusAction GRADE_SPECIFIC_ATTEMPT_ACTION = new NautilusAction(
      "GFSAA",
      "action.grade",
      NautilusAction.ActionKind.NAVIGATE);

  /**
   * Nautilus action for viewing grading the group attempt.
   */
  private static final NautilusAction GROUP_GRADE_ATTEMPT_ACTION = new NautilusAction(
      "GGFAA", "action.grade",
      NautilusAction.ActionKind.NAVIGATE);

  /**
   * Nautilus action for viewing grading a specific attempt
   */
  private static final NautilusAction GROUP_GRADE_SPECIFIC_ATTEMPT_ACTION = new NautilusAction(
      "GGFSAA",
      "action.grade",
      NautilusAction.ActionKind.NAVIGATE);

  /**
   * Outcome definition category key for this module's outcome definitions, returned unchanged by
   * getOutcomeDefinitionCategory.
   */
  private static final String OUTCOME_DEFINITION_CATEGORY = "Discussion.name";

  /**
   * Static holder for lazy initialization of the discoverable module characteristics.
   */
  private static class CharacteristicsHolder
  {
    /**
     * The JVM initializes this nested class on first access, so loadEvents runs at most once,
     * under the class initialization lock, when getCharacteristics is first called, not when the
     * module class loads.
     */
    public static DiscoverableModuleCharacteristics _characteristics = new DiscoverableModuleCharacteristics(
        loadEvents());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public DiscoverableModuleCharacteristics getCharacteristics()
  {
    return CharacteristicsHolder._characteristics;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getAttemptEvent()
  {
    return FORUM_ATTEMPT_AVAIL_EVENT;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getGroupAttemptEvent()
  {
    return GROUP_FORUM_ATTEMPT_AVAIL_EVENT;
  }

  @Override
  public String getOutcomeDefinitionCategory()
  {
    return OUTCOME_DEFINITION_CATEGORY;
  }

  @Override
  public NautilusSource getSourceInfo()
  {
    return sourceInfo;
  }

  @Override
  public CourseNavigationApplicationType getParentTool()
  {
    return PARENT_TOOL;
  }

  @Override
  public String getResourceBundleForNautilusMessages()
  {
    return BUNDLE_NAME;
  }

  @Override
  public String getSourceType()
  {
    return NAUTILUS_SOURCE_TYPE;
  }

  /**
   * Maps an action chosen by an actor on a stored notification to a URL. The source id's parent
   * pk1 is the gradable item string and its own pk1 is the attempt pk1. Returns null when the
   * action matches none of the known keys.
   */
  @Override
  public String handleActorAction(final SourceId sourceId, final Id actor, final String action)
  {
    final DiscoveryManager discoveryManager = DiscoveryManagerFactory.getInstance();

    String targetUrl = null;
    try
    {
      // The stored notification supplies the course id; a null result here ends up as a
      // NotificationException through the catch below.
      final DiscoverableItem item = discoveryManager.getNotification(sourceId);
      // only needed for individual attempts
      final String gradableItemExtStrId = sourceId.getParentPk1ExternalString();
      // Attempt ID
      final Id attemptId = Id.generateId(AttemptDetail.DATA_TYPE, sourceId.getSourcePk1ExternalString());

      final Id courseId = item.getCourseId();
      // No gradable item: fall back to the Grade Center.
      if (StringUtil.isEmpty(gradableItemExtStrId))
      {
        // Without a gradable item there is no attempt to open, so every action, including view,
        // goes to the Grade Center.
        targetUrl = NautilusUtils.getGradeCenterUrl(courseId, false);
      }
      // Grade an individual attempt
      else if (action.equals(GRADE_SPECIFIC_ATTEMPT_ACTION.getActionKey())
          || (action.equals(GRADE_ATTEMPT_ACTION.getActionKey())))
      {
        // The general and the specific grade keys lead to the same attempt URL; they differ only
        // in where loadEvents lists them.
        targetUrl = getAttemptReturnUrl(courseId, attemptId);
      }
      // Grade a group attempt
      else if (action.equals(GROUP_GRADE_SPECIFIC_ATTEMPT_ACTION.getActionKey())
          || (action.equals(GROUP_GRADE_ATTEMPT_ACTION.getActionKey())))
      {
        // The group URL needs the group attempt id, which only the loaded attempt row holds, so
        // this branch costs one extra database read.
        final AttemptDetail attempt = AttemptDAO.get().loadById(attemptId);
        final Id groupAttemptId = attempt.getGroupAttemptId();
        targetUrl = getGroupAttemptReturnUrl(courseId, attempt, groupAttemptId);
      }
      // View the forum or the group forum
      else if (action.equals(VIEW_FORUM_ACTION.getActionKey())
          || (action.equals(VIEW_GROUP_FORUM_ACTION.getActionKey())))
      {
        // The source pk1 is passed on as an attempt pk1; getToolReturnUrl resolves the forum from
        // that attempt, so viewing a group forum takes the same path.
        targetUrl = getToolReturnUrl(sourceId.getSourcePk1ExternalString(), courseId, false);
      }

      return targetUrl;
    }
    catch (final Exception e)
    {
      final String message = "Discussion Forum Module: Error handling action + [" + action + "]";
      NautilusToolbox.logError(message, e);
      // Every Exception, including a NotificationException already raised by getForum, is logged
      // and wrapped again, so callers see only NotificationException.
      throw new NotificationException(message, e);
    }
  }

  /**
   * Same action mapping as handleActorAction, but the attempt pk1 and course come from the event
   * info and there is no fallback to the Grade Center when the gradable item is absent.
   */
  @Override
  public String handleNotificationAction(final NotificationEventInfo eventInfo,
      final NotificationItemRecipient.Type actorType, final String action)
  {
    String targetUrl = null;
    try
    {
      final String sourcePk1 = BaseSourceId.getPk1ExternalString(eventInfo.getSourceId());
      final Id courseId = eventInfo.getCourseId();
      // Grade an individual attempt
      if (action.equals(GRADE_SPECIFIC_ATTEMPT_ACTION.getActionKey())
          || (action.equals(GRADE_ATTEMPT_ACTION.getActionKey())))
      {
        // Both individual grade keys build the attempt id from the event's source pk1, for example
        // a pk1 of "_12_1" becomes an AttemptDetail id.
        targetUrl = getAttemptReturnUrl(courseId, Id.generateId(AttemptDetail.DATA_TYPE, sourcePk1));
      }
      // Grade a group attempt
      else if (action.equals(GROUP_GRADE_SPECIFIC_ATTEMPT_ACTION.getActionKey())
          || (action.equals(GROUP_GRADE_ATTEMPT_ACTION.getActionKey())))
      {
        final Id attemptId = Id.generateId(AttemptDetail.DATA_TYPE, sourcePk1);
        final AttemptDetail attempt = AttemptDAO.get().loadById(attemptId);
        final Id groupAttemptId = attempt.getGroupAttemptId();
        // Uses the event's course id, the same value held in courseId above.
        targetUrl = getGroupAttemptReturnUrl(eventInfo.getCourseId(), attempt, groupAttemptId);
      }
      // View the forum or the group forum
      else if (action.equals(VIEW_FORUM_ACTION.getActionKey())
          || (action.equals(VIEW_GROUP_FORUM_ACTION.getActionKey())))
      {
        targetUrl = getToolReturnUrl(sourcePk1, courseId, false);
      }

      return targetUrl;
    }
    catch (final Exception e)
    {
      final String message = "Discussion Forum Module: Error handling action + [" + action + "]";
      NautilusToolbox.logError(message, e);
      throw new NotificationException(message, e);
    }
  }

  /**
   * Builds the list_threads URL for the forum that owns the given attempt; the first parameter is
   * an attempt pk1, not a forum id. The conference id is needed as conf_id alongside forum_id and
   * course_id.
   */
  @Override
  public String getToolReturnUrl(final String attemptIdPk1, final Id courseId, final boolean inFrameset) throws PersistenceException
  {
    final Id attemptDetailId = Id.generateId(AttemptDetail.DATA_TYPE, attemptIdPk1);
    final Forum forum = getForum(attemptDetailId);

    String itemLink = "/webapps/discussionboard/do/forum?action=list_threads&nav=discussion_board_entry&course_id="
        + courseId.getExternalString() + "&forum_id=" + forum.getId().toExternalString() + "&conf_id="
        + forum.getConferenceId().toExternalString();

    // When shown inside the portal frameset, the plain link is wrapped in the default tab URL so
    // it opens within that tab.
    if (inFrameset)
    {
      itemLink = FramesetUtil.getDefaultTabUrl(itemLink);
    }
    return itemLink;
  }

  /**
   * Builds the events published by this module.
   */
  private static ArrayList<NautilusEvent> loadEvents()
  {
    // Builds the two published events; each uses "event." plus its code as title key and
    // "event.description." plus its code as description key, so DF_ATTEMPT gives
    // "event.DF_ATTEMPT". Both are open to instructor and student roles.
    final ArrayList<NautilusEvent> events = new ArrayList<NautilusEvent>();

    // Distributor messages are keyed by event code; a code with no entry yields null from
    // messages.get below.
    final HashMap<String, List<MessageBolus>> messages = loadDistributorMessages(NAUTILUS_SOURCE_TYPE);

    // Individual event: view forum is the main action, view and grade are listed together, the
    // specific grade action stands apart, and receivers default to grading the attempt.
    events.add(new NautilusEvent(FORUM_ATTEMPT_AVAIL_EVENT, "event."
        + FORUM_ATTEMPT_AVAIL_EVENT, "event.description." + FORUM_ATTEMPT_AVAIL_EVENT, messages
        .get(FORUM_ATTEMPT_AVAIL_EVENT), getEmailDigestMessage(NAUTILUS_SOURCE_TYPE, FORUM_ATTEMPT_AVAIL_EVENT),
        NautilusUtils.getInstructorAndStudentRoles(), null, VIEW_FORUM_ACTION, false, null, new NautilusAction[] {
            VIEW_FORUM_ACTION, GRADE_ATTEMPT_ACTION }, new NautilusAction[] { GRADE_SPECIFIC_ATTEMPT_ACTION })
                .setDefaultActionForReceivers(GRADE_ATTEMPT_ACTION));

    // Group event: passes FORUM_ATTEMPT_AVAIL_EVENT where the individual event passes null, and
    // swaps in the group view and group grade actions, with group grading as the receivers'
    // default.
    events.add(new NautilusEvent(GROUP_FORUM_ATTEMPT_AVAIL_EVENT, "event."
        + GROUP_FORUM_ATTEMPT_AVAIL_EVENT, "event.description." + GROUP_FORUM_ATTEMPT_AVAIL_EVENT,
        messages.get(GROUP_FORUM_ATTEMPT_AVAIL_EVENT), getEmailDigestMessage(NAUTILUS_SOURCE_TYPE,
            GROUP_FORUM_ATTEMPT_AVAIL_EVENT), NautilusUtils.getInstructorAndStudentRoles(), FORUM_ATTEMPT_AVAIL_EVENT,
        VIEW_GROUP_FORUM_ACTION, false, new NautilusAction[] { VIEW_GROUP_FORUM_ACTION }, new NautilusAction[] {
            VIEW_GROUP_FORUM_ACTION, GROUP_GRADE_ATTEMPT_ACTION },
        new NautilusAction[] { GROUP_GRADE_SPECIFIC_ATTEMPT_ACTION }).setDefaultActionForReceivers(
            GROUP_GRADE_ATTEMPT_ACTION));

    return events;
  }

  /**
   * Resolves the group owning a forum link: forum by link id and course, then its conference.
   * Returns null for forums whose conference is not group based; any failure is logged and
   * rethrown as NotificationException.
   */
  @Override
  public Id getGroupId(final String linkId, final Id courseId)
  {
    Id groupId = null;
    try
    {
      final Forum forum = getForum(linkId, courseId);
      // the forum belongs to a group only if its conference is group based
      final Conference conference = ConferenceDbLoader.Default.getInstance().loadById(forum.getConferenceId());
      // Constant-first equals keeps a null conference type on the non-group path instead of
      // throwing.
      if (Conference.Type.GROUP.equals(conference.getType()))
      {
        groupId = conference.getGroupId();

      }

      return groupId;
    }
    catch (final Exception pe)
    {
      final String message = "Discussion Forum Module: Error loading group id for linkId: [" + linkId
          + "] and course id: [" + courseId.toExternalString() + "].";
      NautilusToolbox.logError(message, pe);
      throw new NotificationException(message, pe);
    }
  }

  /**
   * Get the forum that is associated with this attempt.
   *
   * @param attemptDetailId
   *          the ID of the attempt.
   * @return the forum if it is found.
   */
  private Forum getForum(final Id attemptDetailId)
  {
    // Walks attempt, grade detail, gradable item and score provider to find the forum. Only items
    // scored by the discussion board provider are followed; any other handle is logged at debug
    // level and gives null. Only PersistenceException is wrapped here; runtime exceptions pass
    // through to the caller.
    Forum forum = null;
    try
    {
      final AttemptDetail attempt = AttemptDAO.get().loadById(attemptDetailId);
      final GradeDetail gradeDetail = GradeDetailDAO.get().loadById(attempt.getGradeId());
      final GradableItem gradableItem = GradableItemDAO.get().loadById(gradeDetail.getGradableItemId());
      final ScoreProvider scoreProvider = gradableItem.getScoreProvider();
      // This is how we track the Forum.
      if (ScoreProvider.DISCUSSION_BOARD.equals(scoreProvider.getHandle()))
      {
        // The gradable item's link id and course id are the keys for the forum registry lookup in
        // the overload below.
        forum = getForum(gradableItem.getLinkId(), gradableItem.getCourseId());
      }
      else
      {
        NautilusToolbox.logDebug("Failed to load for forum for courseId: [" + gradableItem.getCourseId().toExternalString()
            + "], linkId: [ " + gradableItem.getLinkId() + "] due to invalid score provider handler: "
            + scoreProvider.getHandle());
      }

      return forum;
    }
    catch (final PersistenceException pe)
    {
      final String message = "Discussion Forum Module: Error loading forum for attemptDetailId: [" + attemptDetailId
          + "].";
      NautilusToolbox.logError(message, pe);
      throw new NotificationException(message, pe);
    }
  }

  /**
   * Get the forum.
   *
   * @param linkId
   *          link ID
   * @param courseId
   *          course ID
   * @return the forum
   */
  private Forum getForum(final String linkId, final Id courseId)
  {
    // Looks up the registry entry under the key "FORUM_GRADE_HANDLE" for this course and link id,
    // then loads the forum named by its forum id. Persistence failures are logged and rethrown as
    // NotificationException with both keys in the message.
    Forum forum = null;
    try
    {
      final ForumRegistryEntry fre = ForumRegistryEntryDbLoader.Default.getInstance().loadByLinkRefIdAndKey(
          "FORUM_GRADE_HANDLE", courseId, linkId);
      forum = ForumDbLoader.Default.getInstance().loadById(fre.getForumId());

      return forum;
    }
    catch (final PersistenceException pe)
    {
      final String message = "Discussion Forum Module: Error loading forum for linkId: [" + linkId
          + "] and course id: [" + courseId.toExternalString() + "].";
      NautilusToolbox.logError(message, pe);
      throw new NotificationException(message, pe);
    }
  }

  /**
   * Group attempts go through the individual handler unchanged; any group-specific behavior must
   * come from that method or from the group event and actions defined above.
   */
  @Override
  public void handleGroupItemNeedsGrading(final OutcomeDefinition outcomeDefinition, final AttemptDetail attemptDetail,
      final CourseMembership membership)
  {
    // group attempts are handled the same way as individual ones
    handleItemNeedsGrading(outcomeDefinition, attemptDetail, membership);

  }

  @Override
  public void processForumCreated(final Id userId, final Id courseId, final Forum forum)
  {
    // this has no use in nautilus module
  }

  @Override
  public void processForumSubscribed(final Id userId, final Id courseId, final Forum forum)
  {
    // this has no use in nautilus module
  }

  @Override
  public void processForumUnsubscribed(final Id userId, final Id courseId, final Forum forum)
  {
    // this has no use in nautilus module
  }

  /**
   * True only when the item's score provider handle equals FORUMTHREAD, ignoring case, and the
   * discussion score provider tool reports the gradable tool as a forum.
   */
  @Override
  public boolean supportsLinkedTool(final ScoreProviderTool.GradableItemInfo gradableItem)
  {
    boolean supportsGradableTool = false;

    if (StringUtil.isEqualIgnoreCase(ScoreProviderStrings.FORUMTHREAD, gradableItem.getScoreProviderHandle()))
    {

      final Boolean isForum = DiscussionScoreProviderTool.isGradableToolAForum(gradableItem);
      // isGradableToolAForum returns a Boolean that may be null; the null check comes first so
      // unboxing cannot throw, and null counts as not a forum.
      if (isForum != null && isForum)
      {
        supportsGradableTool = true;
      }

    }
    return supportsGradableTool;
  }
}
