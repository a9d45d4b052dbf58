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
 * <p/>
 * Journal event managere which extends BaseEventManager and adds journal-specific functionality.
 *
 */
public class JournalEventManager extends BaseEventManager<JournalEventHandler>
{

  /**
   * Singleton Factory
   */
  public static final IFactory<JournalEventManager> Factory = SingletonFactory.getFactory(new JournalEventManager());


  /**
   * Handles an event when an attempt needs to be graded for a journal assessment.
   * Calls handleItemNeedsGrading on each registered handler.
   */
  public void handleJournalNeedsGrading(OutcomeDefinition outcomeDefinition, AttemptDetail attemptDetail, CourseMembership courseMembership)
  {
    // Handlers are called one after another in the order getHandlers returns them. An exception
    // from one handler stops the rest from being called.
    for (JournalEventHandler handler : getHandlers())
    {
      handler.handleItemNeedsGrading(outcomeDefinition, attemptDetail, courseMembership);
    }
  }

  /**
   * Handles an event when a group attempt needs to be graded for a journal assessment.
   * Calls handleGroupItemNeedsGrading on each registered handler.
   */
  public void handleGroupJournalNeedsGrading(OutcomeDefinition outcomeDefinition, AttemptDetail attemptDetail, CourseMembership courseMembership)
  {
    for (JournalEventHandler handler : getHandlers())
    {
      handler.handleGroupItemNeedsGrading(outcomeDefinition, attemptDetail, courseMembership);
    }
  }

  /**
   * Handle draft saved event.
   */
  public void handleJournalEntryDraftSaved(Blog blog, BlogEntry entry, Id handlerName)
  {
    for (JournalEventHandler handler : getHandlers())
    {
      handler.handleJournalEntryDraftSaved(blog, entry, handlerName);
    }
  }

  /**
   * Handle journal entry created event.
   */
  public void handleJournalEntryCreated(Blog blog, BlogEntry entry, Id handlerName)
  {
    for (JournalEventHandler handler : getHandlers())
    {
      handler.handleJournalEntryCreated(blog, entry, handlerName);
    }
  }

  /**
   * Handle journal entry updated event.
   */
  public void handleJournalEntryUpdated(Blog blog, BlogEntry entry, Id handlerName)
  {
    for (JournalEventHandler handler : getHandlers())
    {
      handler.handleJournalEntryUpdated(blog, entry, handlerName);
    }
  }

  /**
   * Handle journal comment created event.
   */
  public void handleJournalCommentCreated(Blog blog, BlogEntry entry, BlogEntryComment comment,
                                       Id handlerName)
  {
    for (JournalEventHandler handler : getHandlers())
    {
      handler.handleJournalCommentCreated(blog, entry, comment, handlerName);
    }
  }


  /**
   * Returns the name of the extension point.
   *
   * @return  the name of the extension point.
   */
  @Override
  protected String getExtensionName()
  {
    // This ties the manager to the handlers registered for journal events.
    return JournalEventHandler.EXTENSION_POINT;
  }
}
