package blackboard.data.discussionboard.datamanager.impl;

import blackboard.data.course.CourseMembership;
import blackboard.data.discussionboard.Forum;
import blackboard.data.discussionboard.Message;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.persist.Id;
import blackboard.platform.gradebook2.AttemptDetail;

/**
 * Base implementation of a message event handler, includes non-implementation of all the handler
 * methods. This will allow plugin writers to decide which method(s) they want to implement
 * without needing to implement the whole set.
 */
public abstract class AbstractMessageEventHandler implements MessageEventHandler
{
  //
  // Default Implementation
  //
  public void handleItemNeedsGrading(OutcomeDefinition outcomeDefinition, AttemptDetail attempt, CourseMembership courseMembership) {}

  /**
   * These defaults all do nothing, so a subclass overrides only the events it cares about and gets
   * silent no-ops for the rest. A new method added to MessageEventHandler needs an empty body here
   * too, or every existing subclass stops compiling. Group grading arrives through its own
   * callback, separate from handleItemNeedsGrading, so a handler that overrides only the
   * individual one ignores group items. The subscribe, unsubscribe and rating callbacks take no
   * group id, unlike the create, update, delete, read and draft callbacks. Overrides should not
   * count on any of these defaults being called through super, since none of them has any effect.
   */
  public void handleGroupItemNeedsGrading(OutcomeDefinition outcomeDefinition, 
                                          AttemptDetail attempt, 
                                          CourseMembership courseMembership) {}

  /* (non-Javadoc)
   * @see blackboard.data.discussionboard.datamanager.impl.MessageEventHandler#processMessageRead(blackboard.persist.Id, blackboard.persist.Id, blackboard.persist.Id, blackboard.data.discussionboard.Message, blackboard.data.discussionboard.Forum)
   * 
   * Default implementation of the message handler.
   */
  public void processMessageRead(Id userId, Id courseId, Id groupId, Message message, Forum forum) {}

  /* (non-Javadoc)
   * @see blackboard.data.discussionboard.datamanager.impl.MessageEventHandler#processMessageDraftSaved(blackboard.persist.Id, blackboard.persist.Id, blackboard.persist.Id, blackboard.data.discussionboard.Message, blackboard.data.discussionboard.Forum)
   * 
   * Default implementation of the message handler.
   */
  public void processMessageDraftSaved(Id userId, Id courseId, Id groupId, Message message, Forum forum) {}

  /* (non-Javadoc)
   * @see blackboard.data.discussionboard.datamanager.impl.MessageEventHandler#processMessageCreated(blackboard.persist.Id, blackboard.persist.Id, blackboard.persist.Id, blackboard.data.discussionboard.Message, blackboard.data.discussionboard.Forum)
   * 
   * Default implementation of the message handler.
   */
  public void processMessageCreated(Id userId, Id courseId, Id groupId, Message message, Forum forum) {}

  /* (non-Javadoc)
   * @see blackboard.data.discussionboard.datamanager.impl.MessageEventHandler#processMessageUpdated(blackboard.persist.Id, blackboard.persist.Id, blackboard.persist.Id, blackboard.data.discussionboard.Message, blackboard.data.discussionboard.Forum)
   * 
   * Default implementation of the message handler.
   */
  public void processMessageUpdated(Id userId, Id courseId, Id groupId, Message message, Forum forum) {}

  /* (non-Javadoc)
   * @see blackboard.data.discussionboard.datamanager.impl.MessageEventHandler#processMessageDeleted(blackboard.persist.Id, blackboard.persist.Id, blackboard.persist.Id, blackboard.data.discussionboard.Message, blackboard.data.discussionboard.Forum)
   * 
   * Default implementation of the message handler.
   */
  public void processMessageDeleted(Id userId, Id courseId, Id groupId, Message message, Forum forum) {}

  /* (non-Javadoc)
   * @see blackboard.data.discussionboard.datamanager.impl.MessageEventHandler#processMessageSubscribed(blackboard.persist.Id, blackboard.persist.Id, blackboard.data.discussionboard.Message, blackboard.data.discussionboard.Forum)
   * 
   * Default implementation of the message handler.
   */
  public void processMessageSubscribed(Id userId, Id courseId, Message message, Forum forum) {}

  /* (non-Javadoc)
   * @see blackboard.data.discussionboard.datamanager.impl.MessageEventHandler#processMessageUnsubscribed(blackboard.persist.Id, blackboard.persist.Id, blackboard.data.discussionboard.Message, blackboard.data.discussionboard.Forum)
   * 
   * Default implementation of the message handler.
   */
  public void processMessageUnsubscribed(Id userId, Id courseId, Message message, Forum forum) {}

  /* (non-Javadoc)
   * @see blackboard.data.discussionboard.datamanager.impl.MessageEventHandler#processReplyDraftSaved(blackboard.persist.Id, blackboard.persist.Id, blackboard.persist.Id, blackboard.data.discussionboard.Message, blackboard.data.discussionboard.Forum)
   * 
   * Default implementation of the message handler.
   */
  public void processReplyDraftSaved(Id userId, Id courseId, Id groupId, Message message, Forum forum) {}

  /* (non-Javadoc)
   * @see blackboard.data.discussionboard.datamanager.impl.MessageEventHandler#processReplyPosted(blackboard.persist.Id, blackboard.persist.Id, blackboard.persist.Id, blackboard.data.discussionboard.Message, blackboard.data.discussionboard.Forum)
   * 
   * Default implementation of the message handler.
   */
  public void processReplyPosted(Id userId, Id courseId, Id groupId, Message message, Forum forum) {}

  /* (non-Javadoc)
   * @see blackboard.data.discussionboard.datamanager.impl.MessageEventHandler#processReplyUpdated(blackboard.persist.Id, blackboard.persist.Id, blackboard.persist.Id, blackboard.data.discussionboard.Message, blackboard.data.discussionboard.Forum)
   * 
   * Default implementation of the message handler.
   */
  public void processReplyUpdated(Id userId,
                                  Id courseId,
                                  Id groupId,
                                  Message message,
                                  Forum forum)
  {
    
  }

  /* (non-Javadoc)
   * @see blackboard.data.discussionboard.datamanager.impl.MessageEventHandler#processReplyDeleted(blackboard.persist.Id, blackboard.persist.Id, blackboard.persist.Id, blackboard.data.discussionboard.Message, blackboard.data.discussionboard.Forum)
   * 
   * Default implementation of the message handler.
   */
  public void processReplyDeleted(Id userId,
                                  Id courseId,
                                  Id groupId,
                                  Message message,
                                  Forum forum)
  {

  }

  /* (non-Javadoc)
   * @see blackboard.data.discussionboard.datamanager.impl.MessageEventHandler#processPostRated(blackboard.persist.Id, blackboard.persist.Id, blackboard.data.discussionboard.Message, blackboard.data.discussionboard.Forum)
   * 
   * Default implementation of the message handler.
   */
  public void processPostRated(Id userId, Id courseId, Message message, Forum forum) {}
}
