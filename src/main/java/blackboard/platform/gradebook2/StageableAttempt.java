/*
 * Declares read and write access to an attempt's stageable grading values: feedback to the user,
 * instructor notes, grade text, numeric score, status, override flag, reconciliation mode,
 * staged-feedback display mode and anonymous-grading flag. The interface itself sets no call
 * order.
 */
package blackboard.platform.gradebook2;

import blackboard.base.FormattedText;
import blackboard.persist.Id;

public interface StageableAttempt
{
  public Id getId();

  public FormattedText getFeedBackToUser();

  public void setFeedBackToUser(FormattedText feedback);

  public FormattedText getInstructorNotes();

  public void setInstructorNotes(FormattedText instructorNotes);

  /**
   * The grade text and the numeric score are separate properties here, and nothing in this
   * interface keeps them in step.
   */
  public String getGrade();

  public void setGrade(String grade);

  public double getScore();

  public void setScore(double score);

  public AttemptStatus getStatus();

  public void setStatus(AttemptStatus status);

  public boolean isOverride();

  public void setOverride(boolean isOverridden);

  public ReconciliationMode getReconciliationMode();

  public void setReconciliationMode(ReconciliationMode mode);

  public ShowStagedFeedbackMode getShowStagedFeedBackMode();

  public void setShowStagedFeedbackMode(ShowStagedFeedbackMode shoMode);

  public boolean isGradedAnonymously();

  public void setGradedAnonymously(Boolean isGradedAnonymously);
}
