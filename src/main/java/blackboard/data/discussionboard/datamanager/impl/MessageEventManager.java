package blackboard.data.discussionboard.datamanager.impl;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.course.CourseMembership;
import blackboard.data.discussionboard.Forum;
import blackboard.data.discussionboard.Message;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.persist.Id;
import blackboard.platform.events.BaseEventManager;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.ExceptionUtil;

import java.util.function.Consumer;

/**
 * This event manager allow consumers of this component to listen for events specific to this object and take a
 * variety of actions base on these events.
 *
 */
public class MessageEventManager extends BaseEventManager<MessageEventHandler>
{
  /**
   * Factory on how to access this singleton event handler.
   *
   */
  public static final IFactory<MessageEventManager> Factory = SingletonFactory.getFactory(new MessageEventManager());

  @Override
  protected String getExtensionName()
  {
    // This extension name is the key handlers are registered under. Renaming it detaches every
    // existing handler from this manager.
    return "blackboard.platform.discussionMessageEventHandler";
  }

  /**
   * Processes the event that a message needs grading
   *
   * @param outcomeDefinition
   *          outcome definition
   * @param attempt
   *          attempt
   * @param courseMembership
   *          course membership
   */
  public void processMessageNeedsGrading(final OutcomeDefinition outcomeDefinition, final AttemptDetail attempt,
      final CourseMembership courseMembership)
  {
    // Each handler runs in isolation. If one throws, the event still reaches the others.
    forEachHandler(handler -> handler.handleItemNeedsGrading(outcomeDefinition, attempt, courseMembership));
  }

  /**
   * Processes the event that a group message needs grading
   *
   * @param outcomeDefinition
   *          outcome definition
   * @param attempt
   *          attempt
   * @param membership
   *          course membership
   */
  public void processGroupMessageNeedsGrading(final OutcomeDefinition outcomeDefinition, final AttemptDetail attempt,
      final CourseMembership membership)
  {
    // Uses the group variant of the handler callback. Handlers that treat group and individual
    // grading alike must forward this call themselves.
    forEachHandler(
        handler -> handler.handleGroupItemNeedsGrading(outcomeDefinition, attempt, membership));
  }

  /**
   * Trigger the processMessageDraftSaved event on all registered handlers
   *
   * @param userId user id
   * @param courseId course id
   * @param groupId group id
   * @param message message
   * @param forum forum
   */
  public void processMessageDraftSaved(final Id userId, final Id courseId, final Id groupId, final Message message,
      final Forum forum)
  {
    forEachHandler(handler -> handler.processMessageDraftSaved(userId, courseId, groupId, message, forum));
  }

  /**
   * Trigger the processMessageCreated event on all registered handlers
   *
   * @param userId user id
   * @param courseId course id
   * @param groupId group id
   * @param message message
   * @param forum forum
   */
  public void processMessageCreated(final Id userId, final Id courseId, final Id groupId, final Message message,
      final Forum forum)
  {
    forEachHandler(handler -> handler.processMessageCreated(userId, courseId, groupId, message, forum));
  }

  /**
   * Trigger the processMessageUpdated event on all registered handlers
   *
   * @param userId user id
   * @param courseId course id
   * @param groupId group id
   * @param message message
   * @param forum forum
   */
  public void processMessageUpdated(final Id userId, final Id courseId, final Id groupId, final Message message,
      final Forum forum)
  {
    forEachHandler(handler -> handler.processMessageUpdated(userId, courseId, groupId, message, forum));
  }

  /**
   *
   * Trigger the processMessageDeleted event on all registered handlers
   *
   * @param userId user id
   * @param courseId course id
   * @param groupId group id
   * @param message message
   * @param forum forum
   */
  public void processMessageDeleted(final Id userId, final Id courseId, final Id groupId, final Message message,
      final Forum forum)
  {
    forEachHandler(handler -> handler.processMessageDeleted(userId, courseId, groupId, message, forum));
  }

  /**
   * Trigger the processReplyDraftSaved event on all registered handlers
   *
   * @param userId user id
   * @param courseId course id
   * @param groupId group id
   * @param message message
   * @param forum forum
   */
  public void processReplyDraftSaved(final Id userId, final Id courseId, final Id groupId, final Message message,
      final Forum forum)
  {
    forEachHandler(handler -> handler.processReplyDraftSaved(userId, courseId, groupId, message, forum));
  }

  /**
   * Trigger the processReplyPosted event on all registered handlers
   *
   * @param userId user id
   * @param courseId course id
   * @param groupId group id
   * @param message message
   * @param forum forum
   */
  public void processReplyPosted(final Id userId, final Id courseId, final Id groupId, final Message message,
      final Forum forum)
  {
    forEachHandler(handler -> handler.processReplyPosted(userId, courseId, groupId, message, forum));
  }

  /**
   * Trigger the processReplyUpdated event on all registered handlers
   *
   * @param userId user id
   * @param courseId course id
   * @param groupId group id
   * @param message message
   * @param forum forum
   */
  public void processReplyUpdated(final Id userId, final Id courseId, final Id groupId, final Message message,
      final Forum forum)
  {
    forEachHandler(handler -> handler.processReplyUpdated(userId, courseId, groupId, message, forum));
  }

  /**
   * Trigger the processReplyDeleted event on all registered handlers
   *
   * @param userId user id
   * @param courseId course id
   * @param groupId group id
   * @param message message
   * @param forum forum
   */
  public void processReplyDeleted(final Id userId, final Id courseId, final Id groupId, final Message message,
      final Forum forum)
  {
    forEachHandler(handler -> handler.processReplyDeleted(userId, courseId, groupId, message, forum));
  }

  /**
   * Trigger the processPostRated event on all registered handlers
   *
   * @param userId user id
   * @param courseId course id
   * @param message message
   * @param forum forum
   */
  public void processPostRated(final Id userId, final Id courseId, final Message message, final Forum forum)
  {
    // Rating, subscribe and unsubscribe events carry no group id, unlike the create, update,
    // delete and read events.
    forEachHandler(handler -> handler.processPostRated(userId, courseId, message, forum));
  }

  /**
   * Trigger the processMessageSubscribed event on all registered handlers
   *
   * @param userId user id
   * @param courseId course id
   * @param message message
   * @param forum forum
   */
  public void processMessageSubscribed(final Id userId, final Id courseId, final Message message, final Forum forum)
  {
    forEachHandler(handler -> handler.processMessageSubscribed(userId, courseId, message, forum));
  }

  /**
   * Trigger the processMessageUnsubscribed event on all registered handlers
   *
   * @param userId user id
   * @param courseId course id
   * @param message message
   * @param forum forum
   */
  public void processMessageUnsubscribed(final Id userId, final Id courseId, final Message message, final Forum forum)
  {
    forEachHandler(handler -> handler.processMessageUnsubscribed(userId, courseId, message, forum));
  }

  /**
   * Trigger the processMessageRead event on all registered handlers
   *
   * @param userId user id
   * @param courseId course id
   * @param groupId group id
   * @param message message
   * @param forum forum
   */
  public void processMessageRead(final Id userId, final Id courseId, final Id groupId, final Message message,
      final Forum forum)
  {
    forEachHandler(handler -> handler.processMessageRead(userId, courseId, groupId, message, forum));
  }

  /**
   * Invokes the given call on every registered handler in turn. A failure in one handler is logged
   * and swallowed, so the remaining handlers still run and the caller never sees the exception.
   */
  private void forEachHandler(final Consumer<MessageEventHandler> methodCall)
  {
    for (final MessageEventHandler handler : getHandlers())
    {
      try
      {
        methodCall.accept(handler);
      }
      catch (final Throwable t)
      {
        // Must run before logging. Thread death is passed to this check so that it is not treated
        // as an ordinary handler error along with other Throwables.
        ExceptionUtil.checkForThreadDeath(t);
        LogServiceFactory.getInstance().logError("Exception processing message for handler", t);
      }
    }
  }
}
