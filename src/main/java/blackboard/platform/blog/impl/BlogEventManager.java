package blackboard.platform.blog.impl;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.course.CourseMembership;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.persist.Id;
import blackboard.platform.blog.Blog;
import blackboard.platform.blog.BlogEntry;
import blackboard.platform.blog.BlogEntryComment;
import blackboard.platform.events.BaseEventManager;
import blackboard.platform.gradebook2.AttemptDetail;

/**
 * Passes blog events to every registered BlogEventHandler.
 */
public class BlogEventManager extends BaseEventManager<BlogEventHandler>
{
  public static final IFactory<BlogEventManager> Factory = SingletonFactory.getFactory(new BlogEventManager());

  public void handleBlogNeedsGrading(OutcomeDefinition outcomeDefinition, AttemptDetail attempt,
                                     CourseMembership courseMembership)
  {
    for (BlogEventHandler handler : getHandlers())
    {
      handler.handleItemNeedsGrading(outcomeDefinition, attempt, courseMembership);
    }
  }

  public void handleBlogCreated(Blog blog)
  {
    for (BlogEventHandler handler : getHandlers())
    {
      handler.handleBlogCreated(blog);
    }
  }

  public void handleBlogUpdated(Blog blog)
  {
    for (BlogEventHandler handler : getHandlers())
    {
      handler.handleBlogUpdated(blog);
    }
  }

  public void handleBlogEntryDraftSaved(Blog blog, BlogEntry entry, Id authorId)
  {
    for (BlogEventHandler handler : getHandlers())
    {
      handler.handleBlogEntryDraftSaved(blog, entry, authorId);
    }
  }

  public void handleBlogEntryCreated(Blog blog, BlogEntry entry, Id authorId)
  {
    for (BlogEventHandler handler : getHandlers())
    {
      handler.handleBlogEntryCreated(blog, entry, authorId);
    }
  }

  public void handleBlogEntryUpdated(Blog blog, BlogEntry entry, Id authorId)
  {
    for (BlogEventHandler handler : getHandlers())
    {
      handler.handleBlogEntryUpdated(blog, entry, authorId);
    }
  }

  public void handleBlogCommentCreated(Blog blog, BlogEntry entry, BlogEntryComment comment, Id authorId)
  {
    for (BlogEventHandler handler : getHandlers())
    {
      handler.handleBlogCommentCreated(blog, entry, comment, authorId);
    }
  }

  @Override
  protected String getExtensionName()
  {
    return BlogEventHandler.EXTENSION_POINT;
  }
}
