package blackboard.platform.discussionboard;

import blackboard.base.NameValue;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.discussionboard.Conference;
import blackboard.data.discussionboard.Forum;
import blackboard.data.discussionboard.ForumProperties;
import blackboard.data.discussionboard.Message;
import blackboard.data.discussionboard.datamanager.DiscussionBoardManager;
import blackboard.data.discussionboard.datamanager.impl.DiscussionEventManager;
import blackboard.data.discussionboard.datamanager.impl.ForumManagerImpl;
import blackboard.data.discussionboard.datamanager.impl.MessageManagerImpl;
import blackboard.data.gradebook.ScoreProviderStrings;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.data.registry.ForumRegistryEntry;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.discussionboard.ConferenceDbLoader;
import blackboard.persist.discussionboard.DiscussionBoardGradeCenterUtil;
import blackboard.persist.discussionboard.ForumDbLoader;
import blackboard.persist.discussionboard.MessageDbLoader;
import blackboard.persist.registry.ForumRegistryEntryDbLoader;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.BaseScoreProviderTool;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.InteractiveActivityManager;
import blackboard.platform.gradebook2.InteractiveActivityManagerFactory;
import blackboard.platform.gradebook2.ScoreProvider;
import blackboard.platform.gradebook2.ScoreProviderTool;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.BundleUtil;
import blackboard.util.StringUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Helper methods for Grades tab and Grade Center to be able to provide information about discussion
 * board items.
 */
public class DiscussionScoreProviderTool
    extends BaseScoreProviderTool
{
  public static final String POST_ACTIVITY_TYPE = "post";
  /**
   * Built lazily; getActivityTypes rebuilds it on every call so the localized label is reread,
   * while getActivityTypesSet reuses it because the key is fixed.
   */
  private Map<String, NameValue> _activityTypes = null;

  @Override
  public Collection<NameValue> getActivityTypes() {
    populateActivityTypesIfNeeded(true);

    return _activityTypes.values();
  }

  @Override
  public Set<String> getActivityTypesSet() {
    populateActivityTypesIfNeeded(false);

    return _activityTypes.keySet();
  }

  private void populateActivityTypesIfNeeded(boolean forceReload) {
    if (_activityTypes == null || forceReload) {
      _activityTypes = new HashMap<String, NameValue>();
      // post
      _activityTypes.put(POST_ACTIVITY_TYPE,
          new NameValue(BundleUtil.getMessage("discussion_board", "dbui.posts"),
          POST_ACTIVITY_TYPE));
    }
  }

  @Override
  public String getHandle() {
    return ScoreProvider.DISCUSSION_BOARD;
  }

  @Override
  public boolean supportsResetAll() {
    return true;
  }

  @Override
  public boolean supportsViewAllActivity() {
    return true;
  }

  @Override
  @Deprecated
  public void handleNeedsGrading(OutcomeDefinition outcomeDefinition, AttemptDetail attempt,
      CourseMembership courseMembership)
  {
    DiscussionEventManager.handleNeedsGrading(outcomeDefinition, attempt, courseMembership);
  }

  @Override
  public String getLocalizedTypeName() {
    String forumStr = BundleManagerFactory.getInstance().getBundle("discussion_board").
        getString("dbui.grade.forum.rubric.category");
    String threadStr = BundleManagerFactory.getInstance().getBundle("discussion_board").
        getString("dbui.grade.thread.rubric.category");

    return forumStr + "/" + threadStr;
  }

  @Override
  public String getTypeName(ScoreProviderTool.GradableItemInfo gradableItem) {

    // A forum-level grade is assumed when no graded thread is found, including when the thread
    // lookup fails.
    if (DiscussionGradeHelper.loadGradedThread(gradableItem) == null) {
      return BundleManagerFactory.getInstance().getBundle("discussion_board").
          getString("dbui.grade.forum.rubric.category");
    } else {
      return BundleManagerFactory.getInstance().getBundle("discussion_board").
          getString("dbui.grade.thread.rubric.category");
    }
  }

  @Override
  public String getItemEditUrl(ScoreProviderTool.GradableItemInfo gradableItem, String returnURL) {

    // First try to load up a thread to edit
    Message thread = DiscussionGradeHelper.loadGradedThread(gradableItem);
    // Thread grades take priority: the forum edit URL is produced only when no graded thread
    // matches the link id.
    if (thread == null) {
      // no thread, so trying to edit forum
      Forum f = DiscussionGradeHelper.loadGradedForum(gradableItem);
      if (f != null) {
        String confId = f.getConferenceId().toExternalString();
        String forumId = f.getId().toExternalString();

        return   "/webapps/discussionboard/do/forum?action=modify"
               + "&nav=discussion_board_entry"
               + "&course_id=" + gradableItem.getCourseId().toExternalString()
               + "&conf_id=" + confId
               + "&forum_id=" + forumId
               ;
      } else { // couldn't load forum or thread
        return null;
      }

    } else {
      String forumId = thread.getForumId().toExternalString();
      // Stays empty when the forum fails to load, so the URL is still returned, just without a
      // conference id.
      String confId = "";
      try {
        Forum forum = ForumManagerImpl.getInstance().loadById(thread.getForumId());
        confId = forum.getConferenceId().toExternalString();
      } catch (Exception e) {
        LogServiceFactory.getInstance().logError("Failed to load forum for id " + forumId, e);
      }

      String messageId = thread.getId().toExternalString();
      // For a graded thread the thread and the edited message are the same message, so both
      // parameters carry one id.
      String threadId = messageId;

      return    "/webapps/discussionboard/do/message?action=modify"
              + "&do=modify"
              + "&course_id=" + gradableItem.getCourseId().toExternalString()
              + "&conf_id=" + confId
              + "&thread_id=" + threadId
              + "&nav=db_thread_list&nav=db_thread_list_entry"
              + "&forum_id=" + forumId
              + "&message_id=" + messageId
              ;
    }
  }

  /**
   * An edit URL is offered only to callers that do not support a return URL, since the URLs built
   * above carry none.
   */
  @Override
  public boolean isHasItemEditUrl(boolean supportsReturnURL) {   return (!supportsReturnURL); }

  /**
   * Valid if a graded thread or a graded forum exists for the linkrefid; null if that could not be determined.
   */
  @Override
  public Boolean isValidContent(Id courseId, String linkrefid)
  {
    // First, try to see if thread with that linkrefid is present
    try {
      // Null signals that validity is unknown; it is different from false, which means nothing
      // graded exists.
      if (null != MessageDbLoader.Default.getInstance().loadThreadByLinkRefId(courseId, linkrefid)) return true;
    } catch (PersistenceException e) {
      LogServiceFactory.getInstance().logError("Could not determine if linked content is valid", e);
      return null;
    }

    // Then, see if a forum where linkrefid was set up for grading is present
    try {
      ForumRegistryEntry linkRefIdList = ForumRegistryEntryDbLoader.Default.getInstance()
          .loadByLinkRefIdAndKey("FORUM_GRADE_HANDLE", courseId, linkrefid);
      return null != linkRefIdList;
    } catch (PersistenceException e) {
      LogServiceFactory.getInstance().logError("Could not determine if linked content is valid", e);
      return null;
    }

  }


  @Override
  public boolean supportsViewAttemptWithNullId(GradableItem gradableItem)
  {
    return true;
  }

  public static void updateUserActivityForSingleMessageRemoval(Id id)
      throws PersistenceException, KeyNotFoundException
  {
    // Remove interactive activity data associated with userId for this message and all of its children
    MessageManagerImpl _messageMgr = new MessageManagerImpl();
    Message msg = _messageMgr.loadById(id);
    Forum forum = ForumDbLoader.Default.getInstance().loadById(msg.getForumId());

    // we need to remove for all users
    // first get courseId for this Message via the Forum/Conf routes...
    Conference conf = ConferenceDbLoader.Default.getInstance().loadById(forum.getConferenceId());
    // A null course id on the conference is replaced with an unset id so it falls through to the
    // enclosing course lookup.
    Id courseId = (conf.getCourseId() != null) ? conf.getCourseId() : Id.UNSET_ID;
    if (!Id.isValid(courseId))
    {// if we don't have a courseId, try to get it the hard way
      Course course = DiscussionBoardManager.getConferenceManager().getEnclosingCourse(conf);
      if (course != null)
      {
        courseId = course.getId();
      }
    }
    
    // Without a valid course id, or without forum grading and a grade line item, no activity is
    // removed.
    if (Id.isValidPkId(courseId))
    {
      // Now that we have courseId, do we have the lineitemId?
      String gradeHandle = null;
      ForumProperties fp = forum.getProperties();
      if (null != fp && fp.getAllowForumGrading())
      {
        gradeHandle = fp.getForumGradeLineitemPk();
      }
      if (StringUtil.notEmpty(gradeHandle))
      {
        //so now let's do the actual work!
        MessageDbLoader messageLoader = MessageDbLoader.Default.getInstance();
        // Keyed by message id, so the message and its children are each counted once. A user with
        // several posts shows up several times in values(), which makes repeated deletes for that
        // user.
        Map<Id, Id> allMessageIdsToBeDeletedWithUserInfo = new HashMap<>();
        allMessageIdsToBeDeletedWithUserInfo.put(msg.getId(), msg.getUserId());
        allMessageIdsToBeDeletedWithUserInfo.putAll(
            messageLoader.loadAllChildrenIdsWithUserIdsByMessageId(msg.getId()));
        InteractiveActivityManager mgr = InteractiveActivityManagerFactory.getInstance();

        // and now loop over all IDs...
        for (Id userId:allMessageIdsToBeDeletedWithUserInfo.values())
        {
          mgr.deleteUserActivity(courseId, gradeHandle, POST_ACTIVITY_TYPE, userId, null);
        }
      }
    }
  }


  @Override
  public boolean isCurrentUserBlockedFromGrading(GradableItem gradableItem)
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();
    // only graders of this item are allowed to grade it
    return !DiscussionBoardGradeCenterUtil.isGrader(gradableItem.getCourseId(), gradableItem.getLinkId(), ctx.getUserId());
  }

  /**
   * @param gradableItem
   * @return <b>Boolean</b><br/>
   * <b>true</b> - Tool A is a Forum <br/>
   * <b>false</b> - Tool A is a Thread <br/>
   * <b>null</b> - neither Forum nor Thread was found for the linkrefid < /br>
   */
  public static Boolean isGradableToolAForum(ScoreProviderTool.GradableItemInfo gradableItem)
  {
    Boolean isForum = null;
    
    // Only FORUMTHREAD items are classified; any other provider handle returns null.
    if(ScoreProviderStrings.FORUMTHREAD.equals(gradableItem.getScoreProviderHandle())) {
      // First try to load up a thread
      Message thread = DiscussionGradeHelper.loadGradedThread(gradableItem);
      if (thread == null) {
        Forum forum = DiscussionGradeHelper.loadGradedForum(gradableItem);
        if (forum != null) {
          isForum = true;
        }        
      } else {
        isForum = false;
      }
    }
    
    return isForum;
  }
}
