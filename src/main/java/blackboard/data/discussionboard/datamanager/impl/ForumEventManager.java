package blackboard.data.discussionboard.datamanager.impl;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.discussionboard.Forum;
import blackboard.persist.Id;
import blackboard.platform.events.BaseEventManager;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.ExceptionUtil;

import java.util.function.Consumer;

/**
 * Passes forum events to every registered ForumEventHandler.
 */
public class ForumEventManager extends BaseEventManager<ForumEventHandler>
{
  /**
   * One shared manager; its handlers come from the extension point that getExtensionName names.
   */
  public static final IFactory<ForumEventManager> Factory = SingletonFactory.getFactory(new ForumEventManager());

  @Override
  protected String getExtensionName()
  {
    return "blackboard.platform.discussionForumEventHandler";
  }

  public void processForumSubscribed(final Id userId, final Id courseId, final Forum forum)
  {
    forEachHandler(handler -> handler.processForumSubscribed(userId, courseId, forum));
  }

  public void processForumUnsubscribed(final Id userId, final Id courseId, final Forum forum)
  {
    forEachHandler(handler -> handler.processForumUnsubscribed(userId, courseId, forum));
  }

  public void processForumDeleted(final Id userId, final Id courseId, final Forum forum)
  {
    forEachHandler(handler -> handler.processForumDeleted(userId, courseId, forum));
  }

  private void forEachHandler(final Consumer<ForumEventHandler> methodCall)
  {
    // Handlers run one after another. A failure is logged and the remaining handlers still get the
    // event.
    for (final ForumEventHandler handler : getHandlers())
    {
      try
      {
        methodCall.accept(handler);
      }
      catch (final Throwable t)
      {
        // Checked before logging so that a ThreadDeath is not handled like an ordinary handler
        // failure.
        ExceptionUtil.checkForThreadDeath(t);
        LogServiceFactory.getInstance().logError("Exception processing forum event for handler", t);
      }
    }
  }
}
