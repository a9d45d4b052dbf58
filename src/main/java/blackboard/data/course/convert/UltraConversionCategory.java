package blackboard.data.course.convert;

/**
 * The area of a course (content, tools, ...) a conversion message is about.
 */
public interface UltraConversionCategory
{
  /**
   * The name shown for the category; the base enum returns its constant name.
   */
  public String getName();
}
