package blackboard.platform.coursecontent;

import blackboard.data.content.Content;
import blackboard.persist.Id;
import blackboard.platform.gradebook2.GradableItem;

/**
 * Links assignments (content items) with their grade columns.
 */
public interface AssignmentManager
{
  /**
   * The grade column of the assignment, or null when it has none.
   */
  public GradableItem getGradableItem(Id contentId);

  /**
   * The assignment a grade column belongs to.
   */
  public Content getContent(GradableItem gradableItem);
}
