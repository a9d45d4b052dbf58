package blackboard.platform.validation.constraints;

import blackboard.platform.validation.ConstraintViolationException;
import blackboard.platform.validation.service.impl.ValueTransformer;

public class IsValueSetHandler implements ConstraintHandler<IsValueSet>
{
  @Override
  public void validate(Object target, Object value, IsValueSet constraint) throws ConstraintViolationException
  {
    // The ConstrainedElement.getValue() method has already been called, and will
    // use any ValueTransformer declared on the return type.
    
    // If the transformed value is NO_VALUE then it is not set
    boolean bViolation = true;
    // Compared by identity, because NO_VALUE is a unique sentinel object. A null value counts as
    // set.
    if (value != ValueTransformer.NO_VALUE)
    {
      bViolation = false;
    }
    
    // If a violation has occurred then must throw the exception
    if (bViolation)
    {
      throw new ConstraintViolationException(constraint.bundle(), constraint.message());
    }
  }

}
