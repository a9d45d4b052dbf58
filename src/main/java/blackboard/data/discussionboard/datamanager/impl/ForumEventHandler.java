package blackboard.data.discussionboard.datamanager.impl;

import blackboard.data.discussionboard.Forum;
import blackboard.persist.Id;
import blackboard.platform.events.InteractiveToolEventHandler;

/**
 * Receives the events of discussion forums; handlers are extensions of
 * "blackboard.platform.discussionForumEventHandler".
 */
public interface ForumEventHandler extends InteractiveToolEventHandler
{
  void processForumCreated( Id userId, Id courseId, Forum forum );

  /**
   * Subscribe and unsubscribe have no default. Adding a method without a default forces every
   * handler to change.
   */
  void processForumSubscribed( Id userId, Id courseId, Forum forum );

  void processForumUnsubscribed( Id userId, Id courseId, Forum forum );

  /**
   * Does nothing unless a handler has to react to a forum's removal.
   */
  default void processForumDeleted( Id userId, Id courseId, Forum forum )
  {
  }
}
