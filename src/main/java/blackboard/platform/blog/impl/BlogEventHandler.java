package blackboard.platform.blog.impl;

import blackboard.persist.Id;
import blackboard.platform.blog.Blog;
import blackboard.platform.blog.BlogEntry;
import blackboard.platform.blog.BlogEntryComment;
import blackboard.platform.events.InteractiveToolEventHandler;

/**
 * Receives the events of blogs; handlers are extensions of BlogEventHandler.EXTENSION_POINT.
 */
public interface BlogEventHandler extends InteractiveToolEventHandler
{
  public static final String EXTENSION_POINT = "blackboard.platform.blogEventHandler";

  public void handleBlogCreated(Blog blog);
  public void handleBlogUpdated(Blog blog);
  public void handleBlogEntryDraftSaved(Blog blog, BlogEntry entry, Id authorId);
  public void handleBlogEntryCreated(Blog blog, BlogEntry entry, Id authorId);
  public void handleBlogEntryUpdated(Blog blog, BlogEntry entry, Id authorId);
  public void handleBlogCommentCreated(Blog blog, BlogEntry entry, BlogEntryComment comment, Id authorId);
}
