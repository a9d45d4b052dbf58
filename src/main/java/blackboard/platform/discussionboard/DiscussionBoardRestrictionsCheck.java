/*
 * Answers whether grading and group settings of a discussion may change in an Ultra course, and
 * returns true for a null or non-Ultra course. The public checks map content and forum ids to each
 * other through content links, then read the forum's grading property, the content's group flag
 * and post counts. A group's posts are counted through the first forum loaded for that group. The
 * two check methods wrap canRemoveOrModifyGroup and turn a false result into an
 * IllegalArgumentException. No state is kept, so every call reads fresh data from the persistence
 * managers.
 */
package blackboard.platform.discussionboard;

import blackboard.data.content.Content;
import blackboard.data.content.Link;
import blackboard.data.course.Course;
import blackboard.data.course.CourseManagerFactory;
import blackboard.data.course.Group;
import blackboard.data.discussionboard.Forum;
import blackboard.data.discussionboard.ForumProperties;
import blackboard.data.discussionboard.datamanager.DiscussionBoardGradeManagerExFactory;
import blackboard.data.discussionboard.datamanager.ForumManagerExFactory;
import blackboard.data.discussionboard.datamanager.ForumManagerFactory;
import blackboard.data.discussionboard.datamanager.MessageManagerFactory;
import blackboard.data.util.ContentUtil;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.LinkDbLoader;
import blackboard.persist.course.impl.GroupDAO;
import blackboard.platform.coursecontent.CourseContentManagerFactory;
import blackboard.platform.coursecontent.GroupAssignment;
import blackboard.platform.coursecontent.GroupAssignmentManagerFactory;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.util.CollectionUtils;
import blackboard.util.LabelEnum;

import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A set of rules to check some actions are not allowed based on current status
 * of discussion board content.
 * 
 */
public final class DiscussionBoardRestrictionsCheck
{

  private DiscussionBoardRestrictionsCheck() {
	// Avoid initialization
  }

  public static boolean canRemoveGradeOnThread(Course course, Id forumId) throws PersistenceException {
    // Only Ultra courses restrict this: there, grading can be removed from a thread only when the
    // enclosing forum itself allows forum grading.
    if(null != course && course.getUltraStatus().isUltra()) return isGradedDiscussion(forumId);
    return true;
  }

  /**
   * True when a gradable item is found for the thread id; no course or Ultra check is made here.
   */
  public static boolean isGradedThread(Id msgId) throws PersistenceException {
    GradableItem gi = DiscussionBoardGradeManagerExFactory.getInstance().loadGradableItemByThreadId(msgId);
    return (gi != null);
  }

  public static boolean canEnableOrConfigGradeOnThread(Course course, Id forumId) throws PersistenceException {
    // In Ultra, thread grading may be enabled or configured only outside group discussions; the
    // forum id is mapped to its content through the link table to read the group flag.
    if(null != course && course.getUltraStatus().isUltra()) return !isGroupDiscussion(null, forumId);
    return true;
  }

  public static boolean canEnableOrModifyGroupDisccusion(Course course, Id contentId, List<Id> assignedGroupIds) throws PersistenceException {
    // Either path is enough: a vanilla discussion with no posts may become a group discussion, or
    // an existing group discussion may change if no group being dropped has posts.
    if(null != course && course.getUltraStatus().isUltra())
      return canEnableGroupDiscussion(course, contentId) || canModifyGroupDiscussion(course, contentId, assignedGroupIds);
    return true;
  }

  public static boolean canEnableGroupDiscussion(Course course, Id contentId) throws PersistenceException {
    if(null != course && course.getUltraStatus().isUltra()) {
      // This is null when the content has no link or its link does not point to a forum; the null
      // is passed on to the property and post lookups.
      Id forumId = getForumIdByContentId(contentId);
      // Qualifies only if the forum is ungraded, is not group content and has no posts at all.
      return isVanillaDiscussion(forumId) && !hasPostsInDiscussion(forumId);
    }
    return true;
  }

  public static boolean canDisableGroupDiscussion(Course course, Id contentId) throws PersistenceException {
    if(null != course && course.getUltraStatus().isUltra()) {
      // Disabling needs existing group content, and any one assigned group with posts blocks it.
      if (!isGroupDiscussion(contentId)) return false; // If not group discussion, return false directly.

      Set<Id> existingGroupIds = GroupAssignmentManagerFactory.getInstance().getGroupIdsByContentId(contentId);

      for (Id groupId : existingGroupIds) {
        if (hasPostsInGroupDiscussion(groupId)) {
          return false;
        }
      }

      return true;
    }

    return true;
  }

  public static boolean canModifyGroupDiscussion(Course course, Id contentId, List<Id> assignedGroupIds)
      throws PersistenceException {
    if(null != course && course.getUltraStatus().isUltra()) {

      if (!isGroupDiscussion(contentId)) return false; // If not group discussion, return false directly.

      Set<Id> existingGroupIds = GroupAssignmentManagerFactory.getInstance().getGroupIdsByContentId(contentId);
      // Keeps the groups currently assigned but missing from the new list; for example, existing
      // {A,B,C} and assigned [B,D] give {A,C}. Only those are checked for posts, so adding a group
      // such as D never blocks.
      Set<Id> requireDeletingGroupIds = Sets.difference(existingGroupIds, new HashSet<>(assignedGroupIds));

      for (Id groupId : requireDeletingGroupIds) {
        if (hasPostsInGroupDiscussion(groupId)) {
          return false;
        }
      }

      return true;
    }

    return true;
  }

  public static boolean canRemoveOrModifyGroup(Id courseId, Id... groupIds) throws PersistenceException {
    Course course = CourseManagerFactory.getInstance().getCourse(courseId);
    // With no course or a non-Ultra course there is nothing to restrict.
    if(null == course || !course.getUltraStatus().isUltra()) return true;

    // Loads every content assignment that touches any of the given groups.
    List<GroupAssignment> contentGroups = GroupAssignmentManagerFactory.getInstance().getGroupAssignmentsByGroupIds(groupIds);

    if (CollectionUtils.notEmpty(contentGroups))
    {
      for (GroupAssignment contentGroup : contentGroups)
      {
        Content content = contentGroup.getContent();
        if (null == content) continue;

        if (null == course)
        {
          course = CourseManagerFactory.getInstance().getCourse(content.getCourseId());
          if(null != course && !course.getUltraStatus().isUltra()) continue;
        }
        
        // Only forum-link content whose group has posts matters, and the first such assignment
        // decides the whole result.
        if ("resource/x-bb-forumlink".equals(content.getContentHandler()) 
            && hasPostsInGroupDiscussion(contentGroup.getGroupId()))
        {
          Id indirectFolderId = ContentUtil.getTopContentLabeled(content.getCourseId(), 
              LabelEnum.ULTRA_COURSE_TOC_INDIRECT_LABEL.getLabel());
          // Still allowed when the forum link sits directly under the course's top content labeled
          // as the Ultra indirect TOC folder. Id.isValid covers courses with no such folder.
          if (Id.isValid(indirectFolderId) && content.getParentId().equals(indirectFolderId))
          {
            return true;
          }
          
          return false; 
        }
      }
    }

    return true;
  }

  public static boolean canRemoveOrModifyGroup(Id groupId) throws PersistenceException {
    // Resolves the group's course so the Ultra check can run, then delegates.
    Group group = GroupDAO.get().loadById(groupId);
    return canRemoveOrModifyGroup(group.getCourseId(), groupId);
  }

  public static void checkRemoveOrModifyGroup(Id courseId, Id... groupIds) throws PersistenceException {
    // Throws instead of returning false, so callers stop the group change outright.
    if(!canRemoveOrModifyGroup(courseId, groupIds))
      throw new IllegalArgumentException("Some Groups cannot be modified or deleted due to restrictions");
  }

  public static void checkRemoveOrModifyGroup(Id groupId) throws PersistenceException {
    if(!canRemoveOrModifyGroup(groupId))
      throw new IllegalArgumentException("Some Groups cannot be modified or deleted due to restrictions");
  }


  /*
   * Is it a group discussion? If no content id is given, the content linked to the forum is used.
   *
   * @param contentId content Id.
   * @param forumId forum Id.
   * @return is group discussion.
   * @throws PersistenceException
   */
  private static boolean isGroupDiscussion(Id contentId, Id forumId) throws PersistenceException {
    // The assert runs only when assertions are enabled; otherwise, with both ids null, the method
    // returns false.
    assert contentId != null || forumId != null;

    if (null == contentId && null != forumId) {
      // If no content link refers to the forum, contentId stays null and the result is false.
      contentId = getContentIdByForumId(forumId);
    }

    if (contentId != null) {
      Content contentObj = CourseContentManagerFactory.getInstance().getContent(contentId);
      return contentObj.getIsGroupContent();
    }
    return false;
  }

  private static boolean isGroupDiscussion(Id contentId) throws PersistenceException
  {
    return isGroupDiscussion(contentId, null);
  }

  private static boolean isGradedDiscussion(Id forumId) throws PersistenceException {
    ForumProperties forumProperties = ForumManagerFactory.getInstance().loadPropertiesById(forumId);
    return forumProperties.getAllowForumGrading();
  }

  private static boolean isVanillaDiscussion(Id forumId) throws PersistenceException {
    // Vanilla means neither graded nor group content.
    return !isGradedDiscussion(forumId) && !isGroupDiscussion(null, forumId);
  }

  private static boolean hasPostsInDiscussion(Id forumId) throws PersistenceException {
    int messageCount = MessageManagerFactory.getMessageManagerInstance().
        loadCountByForumId(forumId, true);

    // Any post count above zero counts as having posts.
    return messageCount > 0;

  }

  private static boolean hasPostsInGroupDiscussion(Id groupId) throws PersistenceException {
    List<Forum> forums = ForumManagerExFactory.getInstance().loadByGroupId(groupId);

    // A null or empty list means no posts; when several forums exist, only the first is counted.
    if(null == forums || forums.size() < 1) return false;
    Forum forum = forums.get(0);

    return hasPostsInDiscussion(forum.getId());
  }

  private static Id getForumIdByContentId(Id contentId) throws PersistenceException {
    Link link = LinkDbLoader.Default.getInstance().loadByReferrerIdAndType(contentId, Link.ReferrerType.CONTENT);
    // Links to anything other than a forum yield null.
    if (link != null && Link.ReferredToType.FORUM.equals(link.getReferredToType())) {
      return link.getReferredToId();
    }
    return null;
  }

  private static Id getContentIdByForumId(Id forumId) throws PersistenceException {
    List<Link> forumLinks = LinkDbLoader.Default.getInstance().
        loadByReferredToIdAndType(forumId, Link.ReferredToType.FORUM);

    // A null or empty link list means no content refers to the forum.
    if (forumLinks == null || !CollectionUtils.notEmpty(forumLinks)) return null;

    Link forumLink = forumLinks.get(0);
    // Only the first link is examined; if its referrer is not content, null is returned even if a
    // later link comes from content.
    if (Link.ReferrerType.CONTENT.equals(forumLink.getReferrerType())) {
      return forumLink.getReferrerId();
    }

    return null;
  }

}
