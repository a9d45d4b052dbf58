/*
 * Declares the operations a wiki provider offers: creating, updating, reading and deleting course
 * and group wikis, their pages and page comments, plus helpers for links and gradable items. Wikis
 * are addressed by string ids, and pages by those ids plus a page name or GUID. Providers are
 * found through the extension point named here by LearnWikiServiceFactory.
 */
package blackboard.platform.wiki;

import blackboard.persist.Id;
import blackboard.platform.gradebook2.ActivityCountColumnDef;
import blackboard.platform.gradebook2.GradableItem;

import java.util.List;

public interface LearnWikiService
{
  /**
   * LearnWikiServiceFactory passes this exact string to the extension registry, so a provider is
   * only found if it registers under this key.
   */
  public static final String EXTENSION_POINT="blackboard.platform.learnWikiService";

  // ******* Wiki CREATIONS ******
  public LearnWiki createCourseWiki(LearnWiki courseWiki);

  public GroupLearnWiki createGroupWiki(GroupLearnWiki groupWiki);

  // ******* Wiki UPDATES *******
  public void updateCourseWiki(LearnWiki Wiki);

  public void updateGroupWiki(GroupLearnWiki Wiki);


  // ******* Wiki GETS **********
  public LearnWiki getCourseWiki(String wikiName);

  /**
   * Looked up by wiki id, while getCourseWiki takes a wiki name.
   */
  public GroupLearnWiki getGroupWiki(String wikiId);


  // ******* Wiki DELETES ******
  public boolean deleteWiki(String wikiId, boolean deleteContentOnly);


  // ******* Wiki PAGE METHODS ******
  public String createWikiPage(String wikiId, String pageName, String defaultBody);

  public LearnWikiPage getWikiPage(String wikiId, String pageName);

  /**
   * Argument order differs from the other page methods: the page GUID comes first and the wiki id
   * last.
   */
  public void updateWikiPage(String externalPageGuid, String pageName, String bodyHtml, String wikiId);

  /**
   * Removes a page by its GUID within the given wiki.
   */
  public void deleleWikiPage(String wikiId, String externalPageGuid);


  // ******* Wiki PAGE COMMENT METHODS ******
  public String addWikiPageComment(String wikiId, String guid, String externalCommentGuid, String comment);

  public String getWikiPageCommentBody(String wikiId, String pageGuid, String externalCommentGuid);

  /**
   * Takes the page GUID and the comment id together with the wiki id to reach one comment.
   */
  public void deleteWikiPageComment(String wikiId, String pageGuid, String externalCommentId, boolean deleteReplies);


  // ******* Wiki API UTIL ******
  public String getWikiIdByCourseIdAndWikiName(Id learnCourseId, String wikiName);

  public void embedLinkInWikiPage(String wikiId, String pageGuid, String linkUrl, boolean openInNewWindow);

  public void updateGradableItem(String externalGradableItemId, double maxPoints);

  public GradableItem getGradableItem(String externalGradableItemId);


  // ******* Wiki Service UTIL ******
  public Id updateGradableItemForWiki(List<ActivityCountColumnDef> colDefs, LearnWiki courseWiki, Double aggregateForStudents);

  /**
   * Same contract as updateGradableItemForWiki, but for a group wiki.
   */
  public Id updateGradableItemForGroupWiki(List<ActivityCountColumnDef> colDefs, GroupLearnWiki groupWiki, Double aggregateForStudents);
}
