package blackboard.platform.blog.impl;

import blackboard.base.NameValue;
import blackboard.data.course.CourseMembership;
import blackboard.data.gradebook.ScoreProviderStrings;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.persist.Id;
import blackboard.platform.blog.Blog;
import blackboard.platform.blog.BlogEntry;
import blackboard.platform.blog.BlogManagerFactory;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.BaseScoreProviderTool;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.InteractiveActivityManager;
import blackboard.platform.gradebook2.InteractiveActivityManagerFactory;
import blackboard.platform.gradebook2.ScoreProvider;
import blackboard.platform.gradebook2.ScoreProviderTool;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.util.BundleUtil;
import blackboard.util.StringUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * BlogScoreProvider tool
 */
public class BlogScoreProviderTool extends BaseScoreProviderTool
{
  /**
   * This field is filled lazily and then rebuilt on every getActivityTypes call.
   */
  private Map<String,NameValue> _activityTypes = null;

  /**
   * Returns the String type user activity values and their display name
   * @return
   */
  @Override
  public Collection<NameValue> getActivityTypes()
  {
    // forceReload is true here, so the map and its localized display names are rebuilt on every
    // call and reflect the current locale.
    populateActivityTypesIfNeeded(true);

    return _activityTypes.values();
  }

  /**
   * Returns the String type activities to support for a specific score provider plugin.
   * @return
   */
  @Override
  public Set<String> getActivityTypesSet()
  {
    // Only the keys are needed here and they do not depend on locale, so an existing map is
    // reused.
    populateActivityTypesIfNeeded(false);

    return _activityTypes.keySet();
  }

  /**
   * Initializes _activityTypes
   * @param forceReload if this is true, forces the _activityTypes data to be re-loaded.
   */
  private void populateActivityTypesIfNeeded(boolean forceReload)
  {
    if (_activityTypes == null || forceReload)
    {
      _activityTypes = new HashMap<String,NameValue>();

      // "addEntry" is the only activity type listed, even though other methods in this class
      // remove "addComment" activity.
      _activityTypes.put("addEntry", new NameValue(BundleUtil.getMessage("blogs", "blog.entries"), "addEntry"));
    }
  }


  /* (non-Javadoc)
   * @see blackboard.platform.gradebook2.ScoreProviderTool#getHandle()
   */
  @Override
  public String getHandle()
  {
    return ScoreProvider.BLOG;
  }

  /* (non-Javadoc)
   * @see blackboard.platform.gradebook2.ScoreProviderTool#supportsResetAll()
   */
  @Override
  public boolean supportsResetAll()
  {
    return true;
  }

  /**
   * @see blackboard.platform.gradebook2.ScoreProviderTool#handleNeedsGrading(blackboard.data.gradebook.impl.OutcomeDefinition, blackboard.platform.gradebook2.AttemptDetail, blackboard.data.course.CourseMembership)
   */
  @Override
  @Deprecated
  public void handleNeedsGrading(OutcomeDefinition outcomeDefinition, AttemptDetail attempt, CourseMembership courseMembership)
  {
    BlogJournalEventManager.handleNeedsGrading(outcomeDefinition, attempt, courseMembership);
  }

  @Override
  public String getLocalizedTypeName()
  {
    // The result is the journal and blog names joined by "/", since this tool serves both types.
    return BundleManagerFactory.getInstance().getBundle("content_handlers").getString("resource/x-bb-journallink.name") + "/"
           + BundleManagerFactory.getInstance().getBundle("content_handlers").getString("resource/x-bb-bloglink.name");
  }
  
  /**
   * Returns the localized blog type resource name i.e; 'Journal' or 'Blog'
   * 
   * @param gradableItem
   * @return
   */
  @Override
  public String getTypeName(ScoreProviderTool.GradableItemInfo gradableItem)
  {
    // loadByGradeHandle can return null, as isValidContent shows; no type name is given when no
    // blog is found.
    Blog blog = BlogDAO.get().loadByGradeHandle(gradableItem.getLinkId(), gradableItem.getCourseId()); 
    
    if (blog == null)
    {
      return null;
    }
    if (blog.getIsJournal()) 
    { 
      return BundleManagerFactory.getInstance().getBundle("content_handlers").getString("resource/x-bb-journallink.name");
    }
    return BundleManagerFactory.getInstance().getBundle("content_handlers").getString("resource/x-bb-bloglink.name");
  }

  /**
   * Returns the url to the main editing page for the given gradable item.
   * 
   * @param gradableItem item
   * @return edit URL
   */
  @Override
  public String getItemEditUrl(ScoreProviderTool.GradableItemInfo gradableItem, String returnURL)
  {
    Blog blog = BlogDAO.get().loadByGradeHandle(gradableItem.getLinkId(), gradableItem.getCourseId()); 
    if (blog == null)
    {
      return null;
    }
    return "/webapps/blackboard/execute/editBlog?editBlogAction=editBlog&" +
           "blog_id=" + blog.getId().toExternalString() + 
           "&course_id=" + gradableItem.getCourseId().toExternalString() + 
           "&type=" + (blog.getIsJournal() ? "journal" : "blogs") + 
           "&filter=all";
  }
  
  
  /**
   * Determines whether the editor should use #getItemEditUrl.
   * 
   * @return true only if the return url methodology is not supported
   */
  @Override
  public boolean isHasItemEditUrl(boolean supportsReturnUrl)
  {
     // The edit URL is used only when the caller cannot handle a return URL; returnURL is not
     // included in the URL that is built.
     return !supportsReturnUrl;
  }
  /**
   * Returns true if the gradeHandle that is being passed in matches up with a journal 
   * or blog.  Otherwise, false will be returned.
   * @param courseId
   * @param linkrefid
   * @return true/false
   */
  @Override
  public Boolean isValidContent(Id courseId, String linkrefid)
  {
    return (null != BlogDAO.get().loadByGradeHandle(linkrefid, courseId));    
  }
  
  
  /**
   * Whether this instance supports viewing an 'AttemptDetail' that has a null id.
   * 
   * You should only return true here if the page that will be viewed can force a rubric to be loaded for offline items.
   * 
   * @param item
   * @return true if so
   */
  @Override
  public boolean supportsViewAttemptWithNullId(GradableItem item)
  {
    return true;
  }

  /**
   * If a comment is deleted, 
   * delete the InteractiveActivityAuditedObject record that exists for that comment, 
   * thereby removing one 'addComment' activity.
   * 
   * @param commentId
   * @param blogEntryId if it's null, commentId is used to determine the blog ID.
   */
  public static void updateCommentPostUserActivityForCommentRemoval(Id commentId, Id blogEntryId)
  {
    // The list holds the comment creator at index 0 and the blog entry id at index 1. A null list
    // leaves the creator null.
    List<Id> commentCreatorAndTheBlogEntryId = BlogEntryCommentDAO.get().getCreatorAndBlogEntryIdsByCommentId(commentId);
    
    Id commentCreatorId = null;
    
    if(null != commentCreatorAndTheBlogEntryId)
    {
      commentCreatorId = commentCreatorAndTheBlogEntryId.get(0);
      
      // A blogEntryId passed in by the caller takes precedence over the one looked up.
      if(null == blogEntryId) //we already had the blog entry id if blogEntryId != null
      {
        blogEntryId = commentCreatorAndTheBlogEntryId.get(1);
      }
    }
    
    
    Id blogId = BlogEntryDAO.get().getBlogIdByEntryId(blogEntryId);
        
    Blog blog = BlogManagerFactory.getInstance().getBlog(blogId);
    
    // If the blog exists and is an associated grade item
    if (null != blog && blog.isGradingAllowed() && StringUtil.notEmpty(blog.getGradeHandle()))
    {
      // Delete a piece-of-evidence.
      InteractiveActivityManagerFactory.getInstance().deleteUserActivity(blog.getCourseId(), blog.getGradeHandle(), "addComment", null, commentCreatorId);
    }
  }
  /**
   * If a blog entry is deleted, 
   * delete the InteractiveActivityAuditedObject record for each comment on the blog entry, 
   * thereby removing one 'addComment' activity per comment. 
   * 
   * @param blogEntryId
   * @param blog if it's null, nothing is removed.
   */
  public static void updateCommentPostUserActivityForBlogEntryRemoval(Id blogEntryId, Blog blog)
  {       
    // Without a grade handle there is no gradebook activity to remove, so nothing is done.
    if(null == blog || !blog.isGradingAllowed() || StringUtil.isEmpty(blog.getGradeHandle()))//if no blog or the blog is not an associated grade item return
    {
      return;
    }
    
    Map<Id, Integer> allUsersIdsToUpdateActivityForWithActivityCount =
      BlogEntryDAO.get().getAllContributersToBlogEntryWithActivityCountByEntryId(blogEntryId);
      
    //get the activity manager once, outside the for loop.
    InteractiveActivityManager mgr  = InteractiveActivityManagerFactory.getInstance();
    
    for (Map.Entry<Id, Integer> entry : allUsersIdsToUpdateActivityForWithActivityCount.entrySet())
    {
      // One delete is issued per counted contribution. For example, a user with a count of 3 gets
      // three "addComment" deletions.
      for(int i = 0; i < entry.getValue(); ++i)
      {
        // Delete a piece-of-evidence.
        mgr.deleteUserActivity(blog.getCourseId(), blog.getGradeHandle(), "addComment", null, entry.getKey());
      }
    }
  }
  
  /**
   * If a blog entry is deleted,
   * delete the InteractiveActivityAuditedObject record for the associated blog entry,
   * thereby removing one 'addEntry' activity.
   *
   * @param blogEntryId
   * @param blog if it's null, blogEntryId is used to determine the blog ID.
   */
  public static void updateUserActivityForBlogEntryRemoval(Id blogEntryId, Blog blog)
  {
     // The list holds the entry creator at index 0 and the blog id at index 1. A null list leaves
     // the creator null and keeps the blog that was passed in.
     List<Id> entryCreatorAndTheBlogId = BlogEntryDAO.get().getCreatorAndBlogIdsByEntryId(blogEntryId);

     Id entryCreatorId = null;

     if(null != entryCreatorAndTheBlogId)
     {
        entryCreatorId = entryCreatorAndTheBlogId.get(0);

        if(null == blog) //we already had the blog if blog != null
        {
                Id blogId = entryCreatorAndTheBlogId.get(1);
                blog = BlogManagerFactory.getInstance().getBlog(blogId);
        }
     }

     // If the blog exists and is an associated grade item
     if (null != blog && blog.isGradingAllowed() && StringUtil.notEmpty(blog.getGradeHandle()))
     {
            // Delete a piece-of-evidence.
            InteractiveActivityManagerFactory.getInstance().deleteUserActivity(blog.getCourseId(), blog.getGradeHandle(), "addEntry", null, entryCreatorId);
      }
   }

  /**
   * If a blog is deleted, 
   * delete the InteractiveActivityAuditedObject record for each blog entry 
   * thereby removing one 'addEntry' activity. 
   * 
   * @param blogId
   */
  public static void updateUserActivityForBlogRemoval(Id blogId)
  {       
    // The blog is loaded once and shared by every entry, so the per-entry call never has to look
    // it up again.
    Blog blog = BlogManagerFactory.getInstance().getBlog(blogId);    
    List<BlogEntry> entryList = BlogEntryDAO.get().loadAllByBlogId(blogId);    
    for (BlogEntry entry : entryList)
    {      
      updateUserActivityForBlogEntryRemoval(entry.getId(), blog);
    }
  }  
  
  /**
   * Determine if this is a Journal link
   * 
   * @param gradableItem the gradable item.
   * @return true if this is a Journal link, false if it is a blog, null if it is not a blog item or no blog was found.
   */
  public static Boolean isGradableToolAJournal(ScoreProviderTool.GradableItemInfo gradableItem)
  {
    Boolean isJournal = null;
    
    // Any score provider other than the blog one returns null without querying for a blog.
    if(ScoreProviderStrings.BLOG.equals(gradableItem.getScoreProviderHandle()))
    {
      Blog blog = BlogDAO.get().loadByGradeHandle(gradableItem.getLinkId(), gradableItem.getCourseId());
      
      if(blog != null)
      {
        isJournal = blog.getIsJournal();
      }
      
    }
        
    return isJournal;
  }
  
}
