/*
 * Gives empty defaults for the attempt-creation, attempt-update and grade-posting steps of
 * ToolAttemptDetailProvider. A tool provider that extends it needs to implement only the
 * tool-detail lookup and the implementation class, and it overrides these defaults when it needs
 * them.
 */
package blackboard.platform.rest.attempt;

import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.SubmissionAttempt;
import blackboard.platform.security.authentication.BbSecurityException;

public abstract class BaseToolAttemptDetailProvider implements ToolAttemptDetailProvider
{

  @Override
  public void updateAttemptDuringAttemptSubmission(SubmissionAttempt attemptDetail,
      GradableItem gradableItem, ToolAttemptDetail toolAttemptDetail)
  {
    return;
  }

  @Override
  public ToolAttemptDetail createAttempt(User loggedonUser, Course ctxCourse,
      GradableItem gradableItem, SubmissionAttempt attemptDetail,
      ToolAttemptDetail toolAttemptDetail) throws BbSecurityException
  {
    // With this default, a tool-specific detail is never created for the new attempt.
    return null;
  }

  @Override
  public void postGrade(SubmissionAttempt attempt) throws Exception 
  {
    return;
  }

}
