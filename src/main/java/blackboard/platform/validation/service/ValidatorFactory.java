/*
 * Runs every constraint found on a target's class. ConstrainedClass gives the class's elements,
 * each element gives its ConstraintValidators, and each validator returns a violation or null. The
 * shared instance has no listener; getInstance(listener) builds a new validator that also reports
 * each violation as it is found.
 */
package blackboard.platform.validation.service;

import blackboard.platform.validation.ConstraintViolation;
import blackboard.platform.validation.service.impl.ConstrainedClass;
import blackboard.platform.validation.service.impl.ConstrainedElement;
import blackboard.platform.validation.service.impl.ConstraintValidator;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks an object's properties against the constraint annotations on their getters.
 */
public class ValidatorFactory
{
  private static final ValidatorFactory INSTANCE = new ValidatorFactory( null );

  private final ViolationListener _listener;

  private ValidatorFactory( ViolationListener listener )
  {
    _listener = listener;
  }

  public static ValidatorFactory getInstance()
  {
    return INSTANCE;
  }

  /** A validator that also tells the listener of each violation. */
  public static ValidatorFactory getInstance( ViolationListener listener )
  {
    return new ValidatorFactory( listener );
  }

  /** The violations of the object's constraints (empty when it has none). */
  public ConstraintViolation[] validate( Object target )
  {
    List<ConstraintViolation> violations = new ArrayList<ConstraintViolation>();
    // target must not be null, because its class is read before anything else.
    for ( ConstrainedElement<?> element : ConstrainedClass.getInstance( target.getClass() ).getElements().values() )
    {
      for ( ConstraintValidator validator : element.getConstraints() )
      {
        ConstraintViolation violation = validator.validate( target );
        if ( violation != null )
        {
          violations.add( violation );
          // The listener is told at once, before the remaining validators run, and the violation
          // is still added to the result.
          if ( _listener != null )
          {
            _listener.violation( violation );
          }
        }
      }
    }
    // The array is sized to the list, so an object with no violations gives a zero-length array,
    // never null.
    return violations.toArray( new ConstraintViolation[ violations.size() ] );
  }
}
