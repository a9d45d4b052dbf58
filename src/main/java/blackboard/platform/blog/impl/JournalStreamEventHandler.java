package blackboard.platform.blog.impl;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.persist.Id;
import blackboard.platform.blog.Blog;
import blackboard.platform.blog.BlogEntry;
import blackboard.platform.blog.BlogEntryComment;

/**
 * <p/>
 * Stream event handler for journals.  This class simply extends the main blog stream event handler and implements any
 * journal-specific interface methods by calling the already-implemented similar methods from the parent class.
 *
 */
public class JournalStreamEventHandler extends BlogStreamEventHandler
    implements JournalEventHandler
{

  /**
   * Singleton Factory
   */
  public static final IFactory<JournalStreamEventHandler> Factory =
      SingletonFactory.getFactory(new JournalStreamEventHandler());

  /**
   * Handle a new journal entry draft is saved.
   */
  @Override
  public void handleJournalEntryDraftSaved(Blog journal, BlogEntry entry, Id posterId)
  {
    // Each journal callback forwards to the matching blog handler, so journal and blog entries
    // produce the same stream events.
    super.handleBlogEntryDraftSaved(journal, entry, posterId);
  }

  /**
   * Handles a new journal entry created  event.
   */
  @Override
  public void handleJournalEntryCreated(Blog journal, BlogEntry entry, Id posterId)
  {
    super.handleBlogEntryCreated(journal, entry, posterId);
  }

  /**
   * Handles updated journal entries.
   */
  @Override
  public void handleJournalEntryUpdated(Blog journal, BlogEntry entry, Id posterId)
  {
    super.handleBlogEntryUpdated(journal, entry, posterId);
  }

  /**
   * Handles new comments.
   */
  @Override
  public void handleJournalCommentCreated(Blog journal, BlogEntry entry, BlogEntryComment comment,
                                          Id posterId)
  {
    super.handleBlogCommentCreated(journal, entry, comment, posterId);
  }

}
