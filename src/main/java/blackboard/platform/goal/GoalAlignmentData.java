package blackboard.platform.goal;

import blackboard.persist.Id;

/**
 * Wrapper interface for basic goal alignment data:
 * <ul>
 * <li>Internal Goal ID (GoalAlignmentData.getGoalIdentifier)</li>
 * <li>External Goal ID (AlignmentManagerExtension.saveGoalAlignments)</li>
 *
 * </ul>
 *
 */

public interface GoalAlignmentData
{

  /**
   * Get the visibility status of the GoalAlignmentData
   *
   * @return the visibility status of the GoalAlignmentData
   */
  public boolean isVisibleToStudent();

  /**
   * Get the Internal Goal id associated with the alignment
   *
   * @return the Internal Goal id
   */
  public Id getGoalIdentifier();


}
