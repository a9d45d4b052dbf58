package blackboard.data.discussionboard.datamanager.impl;

import blackboard.data.course.CourseMembership;
import blackboard.data.discussionboard.Forum;
import blackboard.data.discussionboard.Message;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.persist.Id;
import blackboard.platform.events.EventHandler;
import blackboard.platform.gradebook2.AttemptDetail;

/**
 * Receives the events of discussion messages; handlers are extensions of "blackboard.platform.discussionMessageEventHandler".
 */
public interface MessageEventHandler extends EventHandler
{
  /**
   * The group variant takes the same arguments; each handler implements both.
   */
  public void handleItemNeedsGrading(OutcomeDefinition outcomeDefinition, AttemptDetail attempt, CourseMembership courseMembership);
  public void handleGroupItemNeedsGrading(OutcomeDefinition outcomeDefinition, AttemptDetail attempt, CourseMembership courseMembership);
  public void processMessageRead(Id userId, Id courseId, Id groupId, Message message, Forum forum);
  public void processMessageDraftSaved(Id userId, Id courseId, Id groupId, Message message, Forum forum);
  public void processMessageCreated(Id userId, Id courseId, Id groupId, Message message, Forum forum);
  public void processMessageUpdated(Id userId, Id courseId, Id groupId, Message message, Forum forum);
  /**
   * Deletion defaults to doing nothing, so handlers that ignore deletes need not implement it;
   * reply deletion below works the same way.
   */
  public default void processMessageDeleted(Id userId, Id courseId, Id groupId, Message message, Forum forum)
  {
  }
  /**
   * Subscribe, unsubscribe and rating events carry no group id, unlike the posting events.
   */
  public void processMessageSubscribed(Id userId, Id courseId, Message message, Forum forum);
  public void processMessageUnsubscribed(Id userId, Id courseId, Message message, Forum forum);
  public void processReplyDraftSaved(Id userId, Id courseId, Id groupId, Message message, Forum forum);
  public void processReplyPosted(Id userId, Id courseId, Id groupId, Message message, Forum forum);
  public void processReplyUpdated(Id userId, Id courseId, Id groupId, Message message, Forum forum);
  public default void processReplyDeleted(Id userId, Id courseId, Id groupId, Message message, Forum forum)
  {
  }
  public void processPostRated(Id userId, Id courseId, Message message, Forum forum);
}
