package blackboard.platform.blog.impl;

import blackboard.data.course.CourseMembership;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.platform.gradebook2.AttemptDetail;

/**
 * Raises "needs grading" for blogs and journals alike: blog handlers and journal handlers both
 * hear of it.
 */
public class BlogJournalEventManager
{
  public static void handleNeedsGrading(OutcomeDefinition outcomeDefinition, AttemptDetail attempt,
                                        CourseMembership courseMembership)
  {
    BlogEventManager.Factory.getInstance().handleBlogNeedsGrading(outcomeDefinition, attempt, courseMembership);
    JournalEventManager.Factory.getInstance().handleJournalNeedsGrading(outcomeDefinition, attempt, courseMembership);
  }
}
