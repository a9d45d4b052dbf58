/*
 * Declares the journal callbacks that registered handlers receive: a draft saved, an entry
 * created, an entry updated and a comment created, each passed the journal, the entry and the
 * poster's id.
 */
package blackboard.platform.blog.impl;

import blackboard.persist.Id;
import blackboard.platform.blog.Blog;
import blackboard.platform.blog.BlogEntry;
import blackboard.platform.blog.BlogEntryComment;
import blackboard.platform.events.InteractiveToolEventHandler;

/**
 * <p/>
 * Event handler interface for handling Journal events
 *
 */
public interface JournalEventHandler extends InteractiveToolEventHandler
{

  /**
   * Extension name under which journal handlers are registered; JournalEventManager returns it
   * from getExtensionName.
   */
  static final String EXTENSION_POINT = "blackboard.platform.journalEventHandler";


  void handleJournalEntryDraftSaved(Blog journal, BlogEntry entry, Id posterId);

  void handleJournalEntryCreated(Blog journal, BlogEntry entry, Id posterId);

  void handleJournalEntryUpdated(Blog journal, BlogEntry entry, Id posterId);

  void handleJournalCommentCreated(Blog journal, BlogEntry entry, BlogEntryComment comment, Id posterId);

}
