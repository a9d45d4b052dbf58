package blackboard.data.discussionboard.datamanager.impl;

import blackboard.data.course.CourseMembership;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.platform.gradebook2.AttemptDetail;

/**
 * Entry point for discussion events raised outside the discussion board itself.
 */
public class DiscussionEventManager
{
  /**
   * Tells the message event handlers that a discussion attempt needs grading.
   */
  public static void handleNeedsGrading( OutcomeDefinition outcomeDefinition, AttemptDetail attempt,
                                         CourseMembership courseMembership )
  {
    // A static entry point, so callers outside the discussion board need no manager of their own;
    // the message event manager's factory instance dispatches.
    MessageEventManager.Factory.getInstance().processMessageNeedsGrading( outcomeDefinition, attempt, courseMembership );
  }
}
