package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;

/**
 * One staged grading row of a delegated grader, with the student (course membership) whose attempt
 * it grades and whether the grader has already graded it, finally or as a draft.
 */
public class StudentToStagedAttemptLookupItem
{
  /**
   * The student's course membership id, not the user id.
   */
  private final Id _courseMembershipId;
  private final Id _stagedAttemptId;
  /**
   * True when the staged row is completed, or when a score is saved while it is still pending.
   */
  private final boolean _gradedOrDraftGraded;

  public StudentToStagedAttemptLookupItem(Id courseMembershipId, Id stagedAttemptId, boolean gradedOrDraftGraded)
  {
    _courseMembershipId = courseMembershipId;
    _stagedAttemptId = stagedAttemptId;
    _gradedOrDraftGraded = gradedOrDraftGraded;
  }

  public Id getCourseMembershipId()
  {
    return _courseMembershipId;
  }

  public Id getStagedAttemptId()
  {
    return _stagedAttemptId;
  }

  public boolean isGradedOrDraftGraded()
  {
    return _gradedOrDraftGraded;
  }
}
