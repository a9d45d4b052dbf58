package blackboard.platform.coursecontent.impl;

import blackboard.data.content.Content;
import blackboard.data.gradebook.impl.OutcomeDefinition;

/**
 * A content item with the grade column (outcome definition) it is graded in.
 */
public class GradableCourseContent
{
  private final OutcomeDefinition _outcomeDefinition;
  private final Content _content;

  /**
   * Both references are stored as given, with no null check. They cannot be re-pointed later, but
   * the objects are shared.
   */
  public GradableCourseContent(OutcomeDefinition outcomeDefinition, Content content)
  {
    _outcomeDefinition = outcomeDefinition;
    _content = content;
  }

  public OutcomeDefinition getOutcomeDefinition()
  {
    return _outcomeDefinition;
  }

  public Content getContent()
  {
    return _content;
  }
}
