package blackboard.data.course.convert;

import java.util.List;

/**
 * The messages gathered while converting a course to the Ultra view.
 */
public interface UltraConversionReport
{
  /**
   * Adds one finding; the base report keeps every message, duplicates included.
   */
  public void addMessage(UltraConversionMessage message);

  public List<UltraConversionMessage> getMessages();
}
