/*
 * Finds the blog or journal behind a gradebook attempt or outcome definition and builds the link
 * back to it. An attempt is traced through its grade detail to the gradable item, whose score
 * provider handle, link id and course id feed the private lookup. That lookup loads by grade
 * handle only for the blog score provider and otherwise logs and returns null. The return URL and
 * getGroupId(AttemptDetail) build on this lookup, while supportsLinkedTool decides whether a
 * blog-provided gradable item belongs to the journal or the blog module.
 */
package blackboard.platform.blog.impl;

import blackboard.data.gradebook.ScoreProviderStrings;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.blog.Blog;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradeDetail;
import blackboard.platform.gradebook2.ScoreProvider;
import blackboard.platform.gradebook2.ScoreProviderTool;
import blackboard.platform.gradebook2.impl.AttemptDAO;
import blackboard.platform.gradebook2.impl.GradableItemDAO;
import blackboard.platform.gradebook2.impl.GradeDetailDAO;
import blackboard.platform.nautilus.BaseInteractiveToolDiscoverableModule;
import blackboard.platform.nautilus.service.impl.NautilusToolbox;
import blackboard.portal.view.FramesetUtil;
import blackboard.util.StringUtil;

/**
 * Base Nautilus module for blogs and journals.
 *
 */
public abstract class NautilusBaseBlogModule extends BaseInteractiveToolDiscoverableModule
{

  @Override
  public String getToolReturnUrl(String attemptIdPk1, Id courseId, boolean isDefaultContent)
      throws PersistenceException
  {
    // The raw primary key string is wrapped as an Id of the attempt data type before loading.
    Id attemptId = Id.generateId(AttemptDetail.DATA_TYPE, attemptIdPk1);
    AttemptDetail detail = AttemptDAO.get().loadById(attemptId);
    Blog blog = getBlog(detail);
    // Picks the type query value, for example "journal" when getIsJournal is true and "blogs"
    // otherwise.
    String type = (blog.getIsJournal() ? "journal" : "blogs");

    // Get the link for the attempt
    String itemLink =  "/webapps/blackboard/execute/viewBlog?course_id=" + courseId.getExternalString() + "&blog_id=" + blog.getId().toExternalString() +
        "&type=" + type + "&index_id=month";

    // If group blog, add the group ID to the link as well
    if (blog.isGroupBlog())
    {
      // Only group blogs carry group_id, so the link opens that group's blog.
      itemLink += "&group_id=" + blog.getGroupId().toExternalString();
    }

    if (isDefaultContent)
    {
      // For default content, the link is wrapped by FramesetUtil.getDefaultTabUrl.
      itemLink = FramesetUtil.getDefaultTabUrl(itemLink);
    }

    return itemLink;
  }

  public static Blog getBlog(AttemptDetail attempt) throws PersistenceException
  {
    // Each step loads by an id from the previous one: attempt to grade detail to gradable item.
    GradeDetail gradeDetail = GradeDetailDAO.get().loadById(attempt.getGradeId());

    GradableItem gradableItem = GradableItemDAO.get().loadById(gradeDetail.getGradableItemId());

    ScoreProvider scoreProvider = gradableItem.getScoreProvider();

    Blog blog = getBlog(scoreProvider.getHandle(), gradableItem.getLinkId(), gradableItem.getCourseId());

    return blog;
  }

  public static Blog getBlog(OutcomeDefinition gradableItem)
  {
    // Uses the outcome definition's own handle, link id and course id, with no extra loads.
    return getBlog(gradableItem.getScoreProviderHandle(), gradableItem.getLinkId(), gradableItem.getCourseId());
  }

  public Id getGroupId(AttemptDetail attemptDetail) throws PersistenceException
  {
    // Stays null when no blog is found, for example under a non-blog score provider.
    Id groupId = null;
    Blog blog = getBlog(attemptDetail);
    if (blog != null)
    {
      groupId = blog.getGroupId();
    }
    return groupId;
  }

  @Override
  public Id getGroupId(String linkId, Id courseId)
  {
    // Loads by grade handle directly, without the score provider check the private getBlog
    // applies.
    Blog blog = BlogDAO.get().loadByGradeHandle(linkId, courseId);
    Id groupId = blog.getGroupId();

    return groupId;
  }

  private static Blog getBlog(String scoreProviderHandler, String linkId, Id courseId)
  {
    Blog blog = null;

    // The handle must equal the blog provider handle exactly; any other handle leaves the result
    // null.
    if (ScoreProvider.BLOG.equals(scoreProviderHandler))
    {
      blog = BlogDAO.get().loadByGradeHandle(linkId, courseId);
    }
    else
    {
      NautilusToolbox.logDebug("Failed to load for blog/journal for courseId: [" + courseId.toExternalString() + "], linkId: [ " + linkId + "] due to invalid score provider handler: " + scoreProviderHandler);
    }

    return blog;
  }

  protected boolean supportsLinkedTool(ScoreProviderTool.GradableItemInfo gradableItem, boolean forJournalModule)
  {
    boolean supportsGradableTool = false;
    // The handle comparison here ignores case.
    if (StringUtil.isEqualIgnoreCase(ScoreProviderStrings.BLOG, gradableItem.getScoreProviderHandle()))
    {
      Boolean isToolJournal = BlogScoreProviderTool.isGradableToolAJournal(gradableItem);
      // A null answer counts as unsupported; otherwise the item matches only when its journal
      // status equals forJournalModule, so a journal item asked for the blog module (false) gives
      // false.
      if (isToolJournal != null && isToolJournal == forJournalModule)
        supportsGradableTool = true;
    }
    return supportsGradableTool;
  }

}
