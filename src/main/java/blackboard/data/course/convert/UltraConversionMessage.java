package blackboard.data.course.convert;

/**
 * One finding of the conversion of a course to the Ultra view.
 */
public interface UltraConversionMessage
{
  public enum UltraConversionStatus
  {
    /**
     * Messages record only shortfalls; no value here stands for full success.
     */
    Partial, Failure, Unavailable
  }

  public UltraConversionStatus getStatus();

  /**
   * The bundle key of the message text.
   */
  public String getLocalizableMessage();

  public UltraConversionCategory getCategory();
}
