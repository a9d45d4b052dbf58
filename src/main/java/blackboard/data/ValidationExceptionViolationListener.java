package blackboard.data;

import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.validation.ConstraintViolation;
import blackboard.platform.validation.service.ViolationListener;

/**
 * Collects the violations of a validation into a {@link ValidationException}.
 */
public class ValidationExceptionViolationListener implements ViolationListener
{
  private final ValidationException _exception = new ValidationException();
  /**
   * Set on the first violation. Warnings keep being collected until handleViolations.
   */
  private boolean _hasViolations;

  public void violation( ConstraintViolation violation )
  {
    _hasViolations = true;
    // Each violation becomes one warning under the constraint's name.
    _exception.addWarning( new ValidationWarning( violation.getName(), violation.getLocalizedMessage() ) );
  }

  /**
   * @throws PersistenceRuntimeException holding the ValidationException when any violation was found
   */
  public void handleViolations()
  {
    if ( _hasViolations )
    {
      // Wrapped in an unchecked exception so callers of handleViolations need not declare it. All
      // warnings are thrown together.
      throw new PersistenceRuntimeException( _exception );
    }
  }
}
