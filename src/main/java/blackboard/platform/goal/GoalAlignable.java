package blackboard.platform.goal;

import java.util.List;

/**
 * Indicates that the object is alignable to external goal data
 *
 */
public interface GoalAlignable
{

  /**
   * Get the list of goal alignments
   *
   * @return the list of goal alignments
   */
  List<? extends GoalAlignmentData> getAlignedGoals();

}
