package blackboard.data.gradebook.impl;

import blackboard.base.BbEnum;
import blackboard.base.BbLabeledEnum;

import java.util.Calendar;

/**
 * Interface encompassing the properties of a user's attempt at viewing or
 * working on a learning module associated with an outcome.
 * 
 * @see Outcome
 * @see Attempt
 */
@Deprecated
public interface IAttempt
{
  /**
   * The score the user received for the attempt
   * @return score
   */
  public float getScore();
  /**
   * Implementations store the score given here as the attempt's score.
   */
  public void setScore(float score);

  /**
   * The date when the user attempted to view/do the learning module
   * 
   * @return attemptedDate
   */
  public Calendar getAttemptedDate();
  public void setAttemptedDate(Calendar attemptedDate); 

  /**
   * The status of the attempt.  Information regarding a user's experience with
   * the learning module is conveyed in this attribute. 
   * 
   * @return status
   */
  public Status getStatus();
  public void setStatus(Status status);
  
  /**
   * Possible states of an attempt.
   *
   */
  final class Status extends BbLabeledEnum
  {
    /**
     * Deprecated statuses stay defined so that stored values can still be resolved through
     * fromFieldName.
     */
    @Deprecated
    public static final Status NOT_ATTEMPTED = new Status("Not Attempted", "status.not_attempted");

    @Deprecated
    public static final Status ABANDONED = new Status("Abandoned", "status.abandoned");

    /**
     * The user is working on the content.
     */
    public static final Status IN_PROGRESS = new Status("In Progress", "status.in_progress");

    /**
     * The attempt has been started, but not submitted; the user can resume it later.
     */
    public static final Status SUSPENDED = new Status("Suspended", "status.suspended");

    @Deprecated
    public static final Status CANCELED = new Status("Canceled", "status.canceled");

    /**
     * The attempt has been completed and needs to be graded.
     */
    public static final Status NEEDS_GRADING = new Status("Needs Grading", "status.needs_grading");

    /**
     * The attempt has been completed.
     */
    public static final Status COMPLETED = new Status("Completed", "status.completed");

    /**
     * These two values reuse the display keys of IN_PROGRESS and NEEDS_GRADING, so they show the
     * same label while keeping distinct field names.
     */
    public static final Status IN_MORE_PROGRESS = new Status("In More Progress", "status.in_progress");
    public static final Status NEEDS_MORE_GRADING = new Status("Needs More Grading", "status.needs_grading");
    
    @Deprecated
    public static final Status SAVED = new Status("Saved", "status.saved");

    @Override
    protected String getBundleName()
    {
      // Display keys are resolved against the gradebook resource bundle.
      return BUNDLE_NAME;
    }

    /**
     * Returns all possible values.
     */
    public static Status[] getValues()
    {
      return (Status[]) BbEnum.getValues(Status.class);
    }

    /**
     * Returns the enum value with the specified fieldName value.
     *
     */
    public static Status fromFieldName(String fieldName) throws IllegalArgumentException
    {
      return (Status) BbEnum.fromFieldName(fieldName, Status.class);
    }

    /**
     * The private constructor keeps the set of statuses fixed to the constants declared here.
     */
    private Status(String fieldName, String displayKey)
    {
      super(fieldName, displayKey);
    }

    private static final String BUNDLE_NAME = "gradebook";
    /**
     * The default is NOT_ATTEMPTED even though that constant is deprecated; it must be declared
     * after NOT_ATTEMPTED so it is initialised first.
     */
    public static final Status DEFAULT = (Status) defineDefault(NOT_ATTEMPTED);
  }
}
