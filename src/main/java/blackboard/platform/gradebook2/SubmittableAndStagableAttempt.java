package blackboard.platform.gradebook2;

/**
 * An interface which defines a class which handles both staging a value and accepting submission content such as
 * text and files.
 *
 *
 * @see SubmissionAttempt
 * @see StageableAttempt
 *
 */
public interface SubmittableAndStagableAttempt extends SubmissionAttempt, StageableAttempt
{
  /**
   * The gradable item this attempt belongs to.
   */
  public GradableItem getGradebookItem();

  /**
   * Boxed Boolean, so a caller may get null rather than false.
   */
  public Boolean getProcessViewUrls();
}
