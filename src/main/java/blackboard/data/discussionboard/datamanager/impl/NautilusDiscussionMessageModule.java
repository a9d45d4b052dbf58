/*
 * Turns discussion thread grading attempts into notifications and turns the action a user picks
 * into a URL. Two events are declared, one for an individual attempt and one for a group attempt.
 * Each has view and grade actions, and both handlers compare the incoming action string against
 * those action keys. Grade actions go to the attempt return URL helpers. View actions go to
 * getToolReturnUrl, which walks from attempt to grade, gradable item, thread and forum. Group ids
 * come from the conference that owns the thread's forum. The message event callbacks do nothing.
 */
package blackboard.data.discussionboard.datamanager.impl;

import blackboard.data.course.CourseMembership;
import blackboard.data.discussionboard.Conference;
import blackboard.data.discussionboard.Forum;
import blackboard.data.discussionboard.Message;
import blackboard.data.gradebook.ScoreProviderStrings;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.data.navigation.CourseNavigationApplicationType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.discussionboard.ConferenceDbLoader;
import blackboard.persist.discussionboard.ForumDbLoader;
import blackboard.persist.discussionboard.MessageDbLoader;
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
 * Notification module for discussion board thread attempts.
 */
public class NautilusDiscussionMessageModule extends BaseInteractiveToolDiscoverableModule implements MessageEventHandler
{
  /**
   * Tags this module's notifications and is also the key under which loadEvents loads its
   * distributor messages and email digest messages.
   */
  public static final String NAUTILUS_SOURCE_TYPE = "DT";
  public static final String BUNDLE_NAME = "discussion_board";
  public static final String GROUP_ITEM = "_GR";
  public static final CourseNavigationApplicationType PARENT_TOOL = CourseNavigationApplicationType.DISCUSSION_BOARD;
  private static final NautilusSource sourceInfo = new NautilusSource(NAUTILUS_SOURCE_TYPE,
                                                                      "module.name.message",
                                                                      PARENT_TOOL);

  /**
   * Event ids double as resource key suffixes in loadEvents, for example "event." +
   * THREAD_ATTEMPT_AVAIL_EVENT gives "event.DT_ATTEMPT".
   */
  public static final String THREAD_ATTEMPT_AVAIL_EVENT = "DT_ATTEMPT";
  public static final String GROUP_THREAD_ATTEMPT_AVAIL_EVENT = "DT_GR_ATTEMPT";
  

  /**
   * The handlers branch on these action keys, so each key must stay distinct. The plain and
   * "specific" grade actions share a label and lead to the same URL.
   */
  private static final NautilusAction VIEW_THREAD_ACTION = new NautilusAction("VDTA", "action.view", NautilusAction.ActionKind.NAVIGATE);
  private static final NautilusAction VIEW_GROUP_THREAD_ACTION = new NautilusAction("VGDTA", "action.view", NautilusAction.ActionKind.NAVIGATE);
  private static final NautilusAction GRADE_ATTEMPT_ACTION = new NautilusAction("GDTAA", "action.grade", NautilusAction.ActionKind.NAVIGATE);
  private static final NautilusAction GRADE_SPECIFIC_ATTEMPT_ACTION = new NautilusAction("GDTSAA", "action.grade", NautilusAction.ActionKind.NAVIGATE);
  
  private static final NautilusAction GROUP_GRADE_ATTEMPT_ACTION = new NautilusAction("GGDTAA", "action.grade", NautilusAction.ActionKind.NAVIGATE);
  private static final NautilusAction GROUP_GRADE_SPECIFIC_ATTEMPT_ACTION = new NautilusAction("GGDTSAA", "action.grade", NautilusAction.ActionKind.NAVIGATE);
  
  private static final String OUTCOME_DEFINITION_CATEGORY = "Discussion.name";
  
  /**
   * Holder class so that loadEvents runs only once, when getCharacteristics first touches it,
   * because Java initializes a nested class lazily and exactly once.
   */
  private static class CharacteristicsHolder {
    public static DiscoverableModuleCharacteristics _characteristics = new DiscoverableModuleCharacteristics(loadEvents());
  }
  
  public DiscoverableModuleCharacteristics getCharacteristics()
  {
    return CharacteristicsHolder._characteristics;
  }

  public String getAttemptEvent()
  {
    return THREAD_ATTEMPT_AVAIL_EVENT;
  }

  public String getGroupAttemptEvent()
  {
    return GROUP_THREAD_ATTEMPT_AVAIL_EVENT;
  }

  public String getOutcomeDefinitionCategory()
  {
    return OUTCOME_DEFINITION_CATEGORY;
  }
  
  public NautilusSource getSourceInfo()
  {
    return sourceInfo;
  }
  
  public CourseNavigationApplicationType getParentTool()
  {
    return PARENT_TOOL;
  }
  
  public String getResourceBundleForNautilusMessages()
  {
    return BUNDLE_NAME;
  }
  
  public String getSourceType()
  {
    return NAUTILUS_SOURCE_TYPE;
  }
  
  /**
   * @param sourceId
   * The incoming source id
   * @param action
   * The predefined action
   */
  public String handleActorAction(SourceId sourceId, Id inActorId, String action)
  {
    // The stored notification supplies the course id, while the source id supplies both pk1 values
    // used below.
    DiscoveryManager discoveryManager = DiscoveryManagerFactory.getInstance();
    
    String url = null;
    try
    {
      DiscoverableItem item = discoveryManager.getNotification(sourceId);
      String gradableItemPk1ExternalString = sourceId.getParentPk1ExternalString();
      // The source pk1 is read as an attempt pk1 here and again in the view branch through
      // getToolReturnUrl.
      Id attemptId = Id.generateId(AttemptDetail.DATA_TYPE, sourceId.getSourcePk1ExternalString());
      Id courseId = item.getCourseId();
      /**
       * Without a parent pk1 on the source id the user is sent to the grade center.
       * Otherwise grading actions lead to the attempt (or group attempt) and
       * view actions lead to the thread.
       */
      if (StringUtil.isEmpty(gradableItemPk1ExternalString))
      {
        // Direct user to grade center screen
        url = NautilusUtils.getGradeCenterUrl(courseId, false);
      }
      else if (action.equals(GRADE_SPECIFIC_ATTEMPT_ACTION.getActionKey()) || action.equals(GRADE_ATTEMPT_ACTION.getActionKey()))
      {
        url = getAttemptReturnUrl(courseId, attemptId);
      }
      else if (action.equals(GROUP_GRADE_SPECIFIC_ATTEMPT_ACTION.getActionKey()) || action.equals(GROUP_GRADE_ATTEMPT_ACTION.getActionKey()))
      {
        // Group grading needs the group attempt id, which only the loaded attempt carries, so this
        // costs one extra load compared with the individual branch.
        AttemptDetail attemptDetail = AttemptDAO.get().loadById(attemptId);
        Id groupAttemptId = attemptDetail.getGroupAttemptId();
        url = getGroupAttemptReturnUrl(courseId, attemptDetail, groupAttemptId);
      }
      else if (action.equals(VIEW_THREAD_ACTION.getActionKey()) || action.equals(VIEW_GROUP_THREAD_ACTION.getActionKey()))
      {
        // An action that matches none of the branches leaves url null, and null is what gets
        // returned.
        url = getToolReturnUrl(sourceId.getSourcePk1ExternalString(), courseId, false);
      }
    }
    catch (Exception e)
    {
      // Every exception, runtime ones included, is logged and rethrown as NotificationException,
      // so callers deal with one exception type.
      String err_msg = "Discussion Forum Module: Error handling action + [" + action + "]";
      NautilusToolbox.logError(err_msg, e);
      throw new NotificationException(err_msg, e);
    }
    return url;
  }

  /**
   * Does the same as handleActorAction but reads the pk1 and course id from the event info. It has
   * no grade center fallback for a missing parent pk1, so every grade action goes straight to an
   * attempt URL.
   */
  public String handleNotificationAction(NotificationEventInfo eventInfo, NotificationItemRecipient.Type actorType, String action)
  {
    String url = null;
    
    try
    {
      String sourcePk1 = BaseSourceId.getPk1ExternalString(eventInfo.getSourceId());
      Id courseId = eventInfo.getCourseId();
      if (action.equals(GRADE_SPECIFIC_ATTEMPT_ACTION.getActionKey()) || action.equals(GRADE_ATTEMPT_ACTION.getActionKey()))
      {
        url = getAttemptReturnUrl(courseId, Id.generateId(AttemptDetail.DATA_TYPE, sourcePk1));
      }
      else if (action.equals(GROUP_GRADE_SPECIFIC_ATTEMPT_ACTION.getActionKey()) || action.equals(GROUP_GRADE_ATTEMPT_ACTION.getActionKey()))
      {
        Id attemptId = Id.generateId(AttemptDetail.DATA_TYPE, sourcePk1);
        AttemptDetail attemptDetail = AttemptDAO.get().loadById(attemptId);
        Id groupAttemptId = attemptDetail.getGroupAttemptId();
        url = getGroupAttemptReturnUrl(eventInfo.getCourseId(), attemptDetail, groupAttemptId);
      }
      else if (action.equals(VIEW_THREAD_ACTION.getActionKey()) || action.equals(VIEW_GROUP_THREAD_ACTION.getActionKey()))
      {
        url = getToolReturnUrl(sourcePk1, courseId, false);
      }
    }
    catch (Exception e)
    {
      String err_msg = "Discussion Forum Module: Error handling action + [" + action + "]";
      NautilusToolbox.logError(err_msg, e);
      throw new NotificationException(err_msg, e);
    }
    return url;
  }
  
  /**
   * Resolves the attempt to its thread and then loads the forum, because the URL needs the forum
   * id and the conference id as well as the message id. The parameters are appended in the order
   * course_id, forum_id, conf_id, message_id. When inFrameset is true, the finished URL is wrapped
   * by FramesetUtil.getDefaultTabUrl.
   */
  public String getToolReturnUrl(String attemptIdPk1, Id courseId, boolean inFrameset) throws PersistenceException
  {
    Id attemptId = Id.generateId(AttemptDetail.DATA_TYPE, attemptIdPk1);
    Message message = getMessage(attemptId);
    Forum forum = ForumDbLoader.Default.getInstance().loadById(message.getForumId());
    String returnUrl = "/webapps/discussionboard/do/message?action=list_messages&nav=discussion_board_entry" + "&course_id=" + courseId.getExternalString() + "&forum_id=" + forum.getId().toExternalString()
        + "&conf_id=" + forum.getConferenceId().toExternalString() + "&message_id=" + message.getId().toExternalString();
    if (inFrameset)
      returnUrl = FramesetUtil.getDefaultTabUrl(returnUrl);
    return returnUrl;
  }
  
  /**
   * Builds the two events for getCharacteristics. Both use instructor and student roles and make
   * grading the default action for receivers. The group event differs in two ways: it passes
   * THREAD_ATTEMPT_AVAIL_EVENT where the individual event passes null, and it lists
   * VIEW_GROUP_THREAD_ACTION in the action array where the individual event passes null.
   */
  private static ArrayList<NautilusEvent> loadEvents()
  {
    ArrayList<NautilusEvent> events = new ArrayList<NautilusEvent>();
    HashMap<String, List<MessageBolus>> messages = loadDistributorMessages(NAUTILUS_SOURCE_TYPE);
    // A thread attempt became available
    events.add(new NautilusEvent(THREAD_ATTEMPT_AVAIL_EVENT,
                                 "event." + THREAD_ATTEMPT_AVAIL_EVENT,
                                 "event.description." + THREAD_ATTEMPT_AVAIL_EVENT,
                                 messages.get(THREAD_ATTEMPT_AVAIL_EVENT),
                                 getEmailDigestMessage(NAUTILUS_SOURCE_TYPE, THREAD_ATTEMPT_AVAIL_EVENT),
                                 NautilusUtils.getInstructorAndStudentRoles(),
                                 null,
                                 VIEW_THREAD_ACTION,
                                 false,
                                 null,
                                 new NautilusAction[] { VIEW_THREAD_ACTION, GRADE_ATTEMPT_ACTION },
                                 new NautilusAction[] { GRADE_SPECIFIC_ATTEMPT_ACTION }).setDefaultActionForReceivers(GRADE_ATTEMPT_ACTION));

    events.add(new NautilusEvent(GROUP_THREAD_ATTEMPT_AVAIL_EVENT,
                                 "event." + GROUP_THREAD_ATTEMPT_AVAIL_EVENT,
                                 "event.description." + GROUP_THREAD_ATTEMPT_AVAIL_EVENT,
                                 messages.get(GROUP_THREAD_ATTEMPT_AVAIL_EVENT),
                                 getEmailDigestMessage(NAUTILUS_SOURCE_TYPE, GROUP_THREAD_ATTEMPT_AVAIL_EVENT),
                                 NautilusUtils.getInstructorAndStudentRoles(),
                                 THREAD_ATTEMPT_AVAIL_EVENT,
                                 VIEW_GROUP_THREAD_ACTION,
                                 false,
                                 new NautilusAction[] { VIEW_GROUP_THREAD_ACTION },
                                 new NautilusAction[] { VIEW_GROUP_THREAD_ACTION, GROUP_GRADE_ATTEMPT_ACTION },
                                 new NautilusAction[] { GROUP_GRADE_SPECIFIC_ATTEMPT_ACTION })
                                 .setDefaultActionForReceivers(GROUP_GRADE_ATTEMPT_ACTION));

    return events;
  }

  /**
   * Returns the owning conference's group id for the thread with this link id, or null when the
   * conference is not a group conference. A load failure is logged and rethrown as
   * NotificationException.
   */
  public Id getGroupId(String linkId, Id courseId)
  {
    Id groupId = null;
    try
    {
      Message message = getMessage(linkId, courseId);
      groupId = getGroupId(message);
    }
    catch (PersistenceException pe)
    {
      String err_msg = "Discussion Message Module: Error loading group id for linkId: [" + linkId + "] and course id: [" + courseId.toExternalString() + "].";
      NautilusToolbox.logError(err_msg, pe);
      throw new NotificationException(err_msg, pe);
    }

    return groupId;
  }

  /**
   * Follows attempt to grade detail to gradable item, then loads the thread by the item's link id
   * and course id. It returns null, after a debug log, when the item's score provider handle is
   * not the discussion board handle.
   */
  private Message getMessage(Id attemptDetailId)
  {
    Message message = null;
    
    try
    {
      AttemptDetail attempt = AttemptDAO.get().loadById(attemptDetailId);
      GradeDetail gradeDetail = GradeDetailDAO.get().loadById(attempt.getGradeId());
      GradableItem gradableItem = GradableItemDAO.get().loadById(gradeDetail.getGradableItemId());
      
      // Validate that we have the correct score provider
      ScoreProvider scoreProvider = gradableItem.getScoreProvider();
      if (ScoreProvider.DISCUSSION_BOARD.equals(scoreProvider.getHandle()))
      {
        message = getMessage(gradableItem.getLinkId(), gradableItem.getCourseId());
      }
      else
        NautilusToolbox.logDebug("Failed to load for discussion message for courseId: [" + gradableItem.getCourseId().toExternalString() + "], linkId: [ " + gradableItem.getLinkId() + "] due to invalid score provider handler: " + scoreProvider.getHandle());
    }
    catch(PersistenceException pe)
    {
      String msg = "Discussion Message Module: Error loading message for attemptDetailId: [" + attemptDetailId + "].";
      NautilusToolbox.logError(msg, pe);
      throw new NotificationException(msg, pe);
    }
    return message;
  }
  
  /**
   * Loads the forum and then its conference. The group id is taken only when the conference type
   * is GROUP, so ordinary course discussions give null. Any exception is wrapped in
   * NotificationException.
   */
  public static Id getGroupId(Message message)
  {
    Id groupId = null;
    try
    {
      Forum forum = ForumDbLoader.Default.getInstance().loadById(message.getForumId());
      Conference conference = ConferenceDbLoader.Default.getInstance().loadById(forum.getConferenceId());
      if (Conference.Type.GROUP.equals(conference.getType()))
      {
        groupId = conference.getGroupId();
      }
    }
    catch (Exception pe)
    {
      String msg = "Discussion Message Module: Error loading group id for message id: [" + message.getId() + "].";
      NautilusToolbox.logError(msg, pe);
      throw new NotificationException(msg, pe);
    }
    
    return groupId;
  }
  
  /**
   * @param external_link_ref_id
   * The external link ref id of the thread to be loaded
   * @param course_id
   * The course id 
   * @return
   * The thread matching the external link ref id 
   * @throws PersistenceException
   * If the thread fails to load
   */
  private static Message getMessage(String external_link_ref_id, Id course_id) throws PersistenceException
  {
    return MessageDbLoader.Default.getInstance().loadThreadByLinkRefId(course_id, external_link_ref_id);
  }

  @Override
  public void handleGroupItemNeedsGrading(OutcomeDefinition outcomeDefinition, AttemptDetail attempt, CourseMembership courseMembership)
  {
    // Group attempts go through the same needs-grading handling as individual attempts.
    handleItemNeedsGrading(outcomeDefinition, attempt, courseMembership);
  }

  /**
   * This module reacts only to grading, so every message lifecycle callback below is deliberately
   * empty.
   */
  @Override
  public void processMessageDraftSaved(Id userId, Id courseId, Id groupId, Message message, Forum forum) {};

  @Override
  public void processMessageCreated(Id userId, Id courseId, Id groupId, Message message, Forum forum) {};
  
  @Override
  public void processMessageUpdated(Id inUserId, Id inCourseId, Id inConvId, Message inThread, Forum inForum) {};

  @Override
  public void processReplyDraftSaved(Id userId, Id courseId, Id groupId, Message message, Forum forum) {};
  
  @Override
  public void processReplyPosted(Id userId, Id courseId, Id groupId, Message message, Forum forum) {};

  @Override
  public void processReplyUpdated(Id inUserId, Id inCourseId, Id inConvId, Message inThread, Forum inForum) {};
  
  @Override
  public void processPostRated(Id userId, Id courseId, Message message, Forum forum) {};

  @Override
  public void processMessageSubscribed(Id userId, Id courseId, Message message, Forum forum) {};

  @Override
  public void processMessageRead(Id userId, Id courseId, Id groupId, Message message, Forum forum) {};

  @Override
  public void processMessageUnsubscribed(Id userId, Id courseId, Message message, Forum forum) {};

  @Override
  public boolean supportsLinkedTool(ScoreProviderTool.GradableItemInfo gradableItem)
  {
    boolean supportsGradableTool = false;
    
    // The handle comparison ignores case, so "forumthread" and "FORUMTHREAD" both pass.
    if (StringUtil.isEqualIgnoreCase(ScoreProviderStrings.FORUMTHREAD, gradableItem.getScoreProviderHandle()))
    {
      Boolean isForum = DiscussionScoreProviderTool.isGradableToolAForum(gradableItem);
      // The null check has to come first because `isForum == false` unboxes the Boolean. The tool
      // counts as supported only when the lookup returns FALSE; a null or TRUE result leaves it
      // unsupported.
      if (isForum != null && isForum == false)
        supportsGradableTool = true;
    }

    return supportsGradableTool;
  }
}
