package blackboard.platform.events;

import blackboard.data.course.CourseMembership;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.platform.gradebook2.AttemptDetail;

/**
 * Event handler interface for Interactive Tool specific events.
 */
public interface InteractiveToolEventHandler extends EventHandler
{
  /**
   * Method to be implemented by handler implementation and this
   * will be fired when the item reaches the needs grading state.
   * 
   * @param definition  Outcome Definition
   * @param details     Attempt Detail
   * @param courseMember  Member to whom this item is given.
   */
  @Deprecated
  void handleItemNeedsGrading(OutcomeDefinition definition, AttemptDetail details,
      CourseMembership courseMember);
  
  /**
   * Takes the same arguments as handleItemNeedsGrading and is deprecated likewise. The interface
   * gives no default bodies, so implementers must still provide both methods.
   */
  @Deprecated
  void handleGroupItemNeedsGrading(OutcomeDefinition definition, AttemptDetail details,
      CourseMembership courseMember);
}
