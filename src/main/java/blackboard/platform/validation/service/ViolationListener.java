package blackboard.platform.validation.service;

import blackboard.platform.validation.ConstraintViolation;

/**
 * Told of each constraint violation a validation finds.
 */
public interface ViolationListener
{
  /**
   * Called once per violation, in the order validate finds them.
   */
  void violation( ConstraintViolation violation );
}
