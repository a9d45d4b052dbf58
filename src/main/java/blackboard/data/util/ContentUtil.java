package blackboard.data.util;

import blackboard.collab.data.CollabSession;
import blackboard.collab.persist.CollabSessionDbLoader;
import blackboard.data.BbObject;
import blackboard.data.ValidationException;
import blackboard.data.content.Content;
import blackboard.data.content.Link;
import blackboard.data.course.Group;
import blackboard.data.discussionboard.Forum;
import blackboard.data.navigation.CourseNavigationApplication;
import blackboard.data.navigation.CourseToc;
import blackboard.data.navigation.NavigationItem;
import blackboard.data.navigation.NavigationItemControl;
import blackboard.db.ConnectionManager;
import blackboard.db.DatabaseTransaction;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentDbPersister;
import blackboard.persist.content.LinkDbLoader;
import blackboard.persist.content.LinkDbPersister;
import blackboard.persist.course.impl.GroupDAO;
import blackboard.persist.discussionboard.ForumDbLoader;
import blackboard.persist.navigation.CourseTocDbLoader;
import blackboard.persist.navigation.NavigationItemDbLoader;
import blackboard.platform.blog.Blog;
import blackboard.platform.blog.impl.BlogDAO;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.CollectionUtils;

import java.sql.Connection;
import java.util.List;

/**
 * Utility for course content operations.
 */
public class ContentUtil
{

	// content handler route string (communication channel type) constants

	public final static String CHAT_CH_TYPE = "chat";
	public final static String VC_CH_TYPE = "vc";
	public final static String FORUM_CH_TYPE = "forum";
	public final static String BLOG_CH_TYPE = "blogs";
	public final static String TOOLS_CH_TYPE = "tools";

  /**
   * Persists the CourseLinkObject and associated the contentHandlerId.  The content HandlerId
   * specified is based on the particular instance of a Content Handler.
   * 
   * @param courseLink the content object to be persisted
   * @param contentHandlerHandle the content handler handle associated to the link
   * @param type the communication channel type
   * @param chPkStr the communication channel Pk
   */
  @Deprecated
  public static void persistCourseLink(final Content courseLink, final String contentHandlerHandle, final String type, final String chPkStr) throws Exception
  {

	// Stays null for any type other than vc, chat, tools or forum; the link is then saved with no
	// target type or id.
	BbObject contentHandlerItem = null;
    Link.ReferredToType referredToType = null;
    if (isVcRequest(type) || isChatRequest(type))
    {
      // A missing item can throw before the transaction starts, so nothing is written.
      contentHandlerItem = getSessionById(chPkStr);
      referredToType = Link.ReferredToType.COLLAB_SESSION;
    }
    else if (isToolsRequest(type))
    {
      contentHandlerItem = getNavigationItemById(chPkStr);
      referredToType = Link.ReferredToType.TOOL;
    }
    else if (isForumRequest(type))
    {
      contentHandlerItem = getForumById(chPkStr);
      referredToType = Link.ReferredToType.FORUM;
    }

	// Set before the transaction so it is saved along with the content.
	courseLink.setContentHandler(contentHandlerHandle);

    // Final copies so the anonymous transaction class can read them.
    final BbObject contentHandlerItemFinal = contentHandlerItem;
    final Link.ReferredToType referredToTypeFinal = referredToType;
    
    ConnectionManager connMgr = ConnectionManager.getDefaultInstance();
    connMgr.performTransaction(new DatabaseTransaction("ContentUtil.persistCourseLink")
    {
      @Override
      public void run(Connection con)
          throws PersistenceException, ValidationException
      {
        ContentDbPersister contentPersister = ContentDbPersister.Default.getInstance();
        // The content must be saved first: its new id becomes the link's referrer id.
        contentPersister.persist(courseLink, con);

        Link link = new Link();
        link.setReferrerType(Link.ReferrerType.CONTENT);
        link.setReferrerId(courseLink.getId());
        link.setReferredToType(referredToTypeFinal);
        // Without a resolved item the link is saved with no referred-to id.
        if (null != contentHandlerItemFinal)
          link.setReferredToId(contentHandlerItemFinal.getId());
        link.setIsAvailable(true);

        LinkDbPersister linkPersister = LinkDbPersister.Default.getInstance();
        // Same connection as the content, so both rows are committed or rolled back together.
        linkPersister.persist(link, con);
      }
    });
  }

  /**
   * Deletes the CourseLinkObject and its associated link.
   * 
   * @param contentPkId the content object to be deleted
   */

  public static void deleteCourseLink(final Id contentPkId) throws Exception
  {
        
    ConnectionManager connMgr = ConnectionManager.getDefaultInstance();
    connMgr.performTransaction(new DatabaseTransaction("ContentUtil.deleteCourseLink")
    {
      @Override
      public void run(Connection con)
          throws PersistenceException, ValidationException
      {
        LinkDbLoader linkLoader = LinkDbLoader.Default.getInstance();     
        try { 
          // Only the single link referring to this content is removed.
          Link link = linkLoader.loadByReferrerIdAndType(contentPkId, Link.ReferrerType.CONTENT);
          LinkDbPersister linkPersister = LinkDbPersister.Default.getInstance();
          linkPersister.deleteById(link.getId(), con);
        }
        // ignore missing links
        catch (KeyNotFoundException e) {          
        }
                
        // Deleted after the link so the link row never points at removed content.
        ContentDbPersister contentPersister = ContentDbPersister.Default.getInstance();
        contentPersister.deleteById(contentPkId, con);
      }
    });
  }

  /**
   * Returns the navItem associated to the ItemId String.
   * @param strNavItemId String
   * @return NavigationItem navItem
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public static NavigationItem getNavigationItemById(String strNavItemId) throws PersistenceException
  {
    // Throws if the string is not a valid id for this data type.
    Id navItemId = Id.generateId(NavigationItem.DATA_TYPE, strNavItemId);
    return getNavigationItemById(navItemId);
  }

  /**
   * Returns the navItem associated to the NavItemId Id.
   * @param navItemId Id
   * @return NavigationItem navItem
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  private static NavigationItem getNavigationItemById(Id navItemId) throws PersistenceException
  {
    NavigationItemDbLoader navItemLoader = NavigationItemDbLoader.Default.getInstance();
    return navItemLoader.loadById(navItemId);
  }

    /**
     * Returns the navItem associated to the given course application.
     *
     * @param application the course application handle
     * @return NavigationItem navItem
     * @throws KeyNotFoundException
     * @throws PersistenceException
     */
    public static NavigationItem getNavigationItemByCourseApplication(String application) throws PersistenceException
  {
    NavigationItemDbLoader loader = NavigationItemDbLoader.Default.getInstance();
    return loader.loadByCourseApplication(application);
  }

  /**
   * Returns the session associated to the sessionId String.
   *
   * @param strSessionId String
   * @return CollabSession session
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public static CollabSession getSessionById(String strSessionId) throws PersistenceException
  {
    Id sessionId = Id.generateId(CollabSession.DATA_TYPE, strSessionId);
    return getSessionById(sessionId);
  }

  /**
   * Returns the session associated to the sessionId Id.
   * @param sessionId Id
   * @return CollabSession session
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  private static CollabSession getSessionById(Id sessionId) throws PersistenceException
  {
    CollabSessionDbLoader sessionLoader = CollabSessionDbLoader.Default.getInstance();
    return sessionLoader.loadById(sessionId);
  }

    /**
     * Returns the Forum associated to the forum id.
     *
     * @param strForumId the forum id
     * @return Forum
     * @throws PersistenceException
     */
    public static Forum getForumById(final String strForumId) throws PersistenceException
  {
    Id forumId = Id.generateId(Forum.DATA_TYPE, strForumId);
    return getForumById(forumId);
  }

  /**
   * Returns the Forum associated to the forum Id.
   * @param forumId Id
   * @return Forum
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  private static Forum getForumById(Id forumId) throws PersistenceException
  {
      ForumDbLoader forumLoader = ForumDbLoader.Default.getInstance();
      return forumLoader.loadById(forumId);
  }

  /**
   * Returns the Blog associated to the blog id.
   *
   * @param strBlogId the blog id
   * @return Blog
   * @throws PersistenceException
   */
  public static Blog getBlogById(final String strBlogId) throws PersistenceException
  {
    Id blogId = Id.generateId(Blog.DATA_TYPE, strBlogId);
    return getBlogById(blogId);
  }

  /**
   * Returns the Blog associated to the blog Id.
   * @param blogId Id
   * @return Blog
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  private static Blog getBlogById(Id blogId) throws PersistenceException
  {
    return BlogDAO.get().loadById(blogId);
  }

  /**
   * Returns the Group associated to the group id.
   *
   * @param strGroupId the group id
   * @return Group
   * @throws PersistenceException
   */
  public static Group getGroupById(final String strGroupId) throws PersistenceException
  {
    Id groupId = Id.generateId(Group.DATA_TYPE, strGroupId);
    return getGroupById(groupId);
  }

  /**
   * Returns the Group associated to the group Id.
   * @param groupId Id
   * @return Group
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  private static Group getGroupById(Id groupId) throws PersistenceException
  {
    return GroupDAO.get().loadById(groupId);
  }




  /**
   * Determines if the request is for a chat content handler based on type parameter.
   *
   * @param typeParam the type parameter
   * @return true is and only if type equals "chat"
   */
  public static boolean isChatRequest(String typeParam)
  {
    // Constant first, so a null type gives false instead of throwing.
    return CHAT_CH_TYPE.equals(typeParam);
  }
  
  /**
   * Determines if the request is for a virtual classroom content handler based on type parameter.
   *
   * @param typeParam the type parameter
   * @return true is and only if type equals "vc"
   */
  public static boolean isVcRequest(String typeParam)
  {
    return VC_CH_TYPE.equals(typeParam);
  }
  
  /**
   * Determines if the request is for a forum content handler based on type parameter.
   *
   * @param typeParam the type parameter
   * @return true is and only if type equals "forum"
   */
  private static boolean isForumRequest(String typeParam)
  {
    return FORUM_CH_TYPE.equals(typeParam);
  }
  
  /**
   * Determines if the request is for a tools content handler based on type parameter.
   *
   * @param typeParam the type parameter
   * @return true is and only if type equals "tools"
   */
  private static boolean isToolsRequest(String typeParam)
  {
    return TOOLS_CH_TYPE.equals(typeParam);
  }

  /**
   * Type decides only chat and vc, which are cast to CollabSession; other items are matched by
   * their class. Returns null for anything unmatched.
   */
  public static String getContentHandlerItemLabel(String type, Object contentHandlerItem)
  {
    String itemLabel = null;

    // A chat or vc type with an item that is not a CollabSession throws ClassCastException here.
    if (isChatRequest(type))
      itemLabel = ((CollabSession) contentHandlerItem).getTitle();
    else if (isVcRequest(type))
      itemLabel = ((CollabSession) contentHandlerItem).getTitle();
    else if (contentHandlerItem instanceof NavigationItem)
    {
      try
      {
        // Try to get the localized name for this NavigationItem
        NavigationItemControl nic = NavigationItemControl.createInstance((NavigationItem) contentHandlerItem);
         itemLabel = nic.getLabel();
      }
      catch (PersistenceException e)
      {
        // Otherwise, use default
        itemLabel = ((NavigationItem) contentHandlerItem).getLabel();
      }
    }
    else if (contentHandlerItem instanceof CourseNavigationApplication)
    {
      itemLabel = ((CourseNavigationApplication) contentHandlerItem).getLabel();
    }
    else if (contentHandlerItem instanceof Forum)
      itemLabel = ((Forum) contentHandlerItem).getTitle();
    else if (contentHandlerItem instanceof Group)
      itemLabel = ((Group) contentHandlerItem).getTitle();
    else if (contentHandlerItem instanceof Blog)
      itemLabel = ((Blog) contentHandlerItem).getTitle();

    return itemLabel;
  }

  /**
   * Returns the Course Toc content Id which points to Content with the same given label. Return null when not found.
   *
   * @param courseId
   * @param label
   * @return
   */
  public static Id getTopContentLabeled(final Id courseId, final String label)
  {
    List<CourseToc> courseTocList;
    try
    {
      // A load failure is logged and gives null, the same as not found.
      courseTocList = CourseTocDbLoader.Default.getInstance().loadByCourseId(courseId);
    }
    catch (PersistenceException e)
    {
      LogServiceFactory.getInstance().logError("Failed to load TOC for " + courseId.toExternalString());
      return null;
    }

    if (CollectionUtils.notEmpty(courseTocList))
      for (CourseToc toc : courseTocList)
      {
        // Only content entries match; getPersistentLabel is called before equals, so a null
        // persistent label throws.
        if (toc.getTargetType() == CourseToc.Target.CONTENT && toc.getPersistentLabel().equals(label))
          return toc.getContentId();
      }

    return null;
  }
}
