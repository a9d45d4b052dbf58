package blackboard.platform.blog.impl;

import blackboard.persist.Id;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.blog.Blog;
import blackboard.platform.blog.BlogEntry;
import blackboard.platform.blog.BlogEntryComment;
import blackboard.platform.blog.BlogRawStreamElement;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.stream.BaseRawStreamElement;
import blackboard.util.StringUtil;

/**
 * Blog Stream Event handler.
 */
public class BlogStreamEventHandler extends AbstractBlogEventHandler
{
  /**
   * This shared DAO instance is used for every event this handler records.
   */
  private BlogRawStreamElementDAO blogStreamDao = BlogRawStreamElementDAO.Factory.getInstance();
  
  /**
   * If for some reason there is a database exception when persisting to the BlogRawStreamElement table,
   *  catch the PersistenceRuntimeException and log it, but continue.  
   *  Not logging this event should not cause the action that triggered it to fail.
   */
  @Override
  public void handleBlogEntryCreated(Blog blog, BlogEntry blogEntry, Id posterId)
  {
    // Recording the stream event is secondary to the action itself. Only
    // PersistenceRuntimeException is caught; any other runtime exception still reaches the caller.
    try
    {
      _persistStreamEvent(blog, blogEntry, null, posterId,BlogRawStreamElement.EventType.EntryPosted );
    }
    catch (PersistenceRuntimeException e)
    {
      LogServiceFactory.getInstance().logError("blackboard.platform.blogEventHandler", e);
    }
  }

  @Override
  public void handleBlogEntryUpdated(Blog blog, BlogEntry blogEntry, Id posterId)
  {
    try
    {
      _persistStreamEvent(blog, blogEntry, null, posterId, BlogRawStreamElement.EventType.BlogEntryEdited);
    }
    catch (PersistenceRuntimeException e)
    {
      LogServiceFactory.getInstance().logError("blackboard.platform.blogEventHandler", e);
    }
  }

  @Override
  public void handleBlogCommentCreated(Blog blog, BlogEntry blogEntry, BlogEntryComment comment, Id posterId)
  {
    try
    {
      _persistStreamEvent(blog, blogEntry, comment, posterId, BlogRawStreamElement.EventType.CommentPosted);
    }
    catch (PersistenceRuntimeException e)
    {
      LogServiceFactory.getInstance().logError("blackboard.platform.blogEventHandler", e);
    }
  }
  
  private void _persistStreamEvent(Blog blog, 
                                   BlogEntry blogEntry, 
                                   BlogEntryComment comment, 
                                   Id posterId,
                                   BlogRawStreamElement.EventType eventType) throws PersistenceRuntimeException
  {
    BlogRawStreamElement streamElement = new BlogRawStreamElement();
    streamElement.setBlogId(blog.getId());
    streamElement.setBlogEntryId(blogEntry.getId());            
    streamElement.setCourseId(blog.getCourseId());
    streamElement.setGroupId(blog.getGroupId());
    streamElement.setCreatorCourseUsersId(blogEntry.getCreatorCourseUserId());

    streamElement.setEventType(eventType);

    // The presence of a comment is what separates comment events from entry events; callers pass
    // null for entry created and entry edited events.
    if (comment != null)
    {
      //The actee will be the user who created the blog entry (not necessarily the blog creator)
      Id userId = blogStreamDao.getUserIdFromCourseUserId(blogEntry.getCreatorCourseUserId());
      streamElement.setActeeId(userId);
      streamElement.setBlogCommentId(comment.getId());
      streamElement.setEventText(
          StringUtil.truncate(comment.getDescription(), BaseRawStreamElement.EVENT_TEXT_MAX_LENGTH));
      
      // if the comment is anonymous, do not put the user ID of the actor in the stream
      if(!comment.isAnonymous())
      {
        // For anonymous comments actorId stays null, so the event cannot be found through
        // loadByUserId.
        streamElement.setActorId(posterId);
      } 
    }
    // entry created or edited
    else
    {
      streamElement.setEventText(
          StringUtil.truncate(blogEntry.getDescription(), BaseRawStreamElement.EVENT_TEXT_MAX_LENGTH));
      
      // if the entry is anonymous, do not put the user ID of the actor in the stream
      if(!blogEntry.isAnonymous())
      {
        streamElement.setActorId(posterId);
      }      
    }
    
    //denormalize some data for convenience
    streamElement.setJournal(blog.getIsJournal());
    // persist can throw PersistenceRuntimeException, which the calling handlers catch and log.
    blogStreamDao.persist(streamElement);
  }
}
