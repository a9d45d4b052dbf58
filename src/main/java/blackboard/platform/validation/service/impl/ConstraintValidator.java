/*
 * Binds one constraint annotation on one element to a handler made from the Constraint's handler
 * class. validate reads the element's value and turns the handler's ConstraintViolationException
 * into a ConstraintViolation. It returns null when the check passes or is skipped.
 */
package blackboard.platform.validation.service.impl;

import blackboard.platform.validation.ConstraintViolation;
import blackboard.platform.validation.ConstraintViolationException;
import blackboard.platform.validation.constraints.Constraint;
import blackboard.platform.validation.constraints.ConstraintHandler;
import blackboard.platform.validation.constraints.IsValueSet;

import java.lang.annotation.Annotation;

public class ConstraintValidator
{
  private final ConstrainedElement<?> _element;
  private final Annotation _annotation;
  private final Constraint _constraint;
  private ConstraintHandler<Annotation> _handler;
  
  public ConstraintValidator(ConstrainedElement<?> element, Annotation annotation, Constraint constraint)
  {
    _element = element;
    _annotation = annotation;
    _constraint = constraint;
    
    try
    {
      // One handler instance is made per validator through its no-argument constructor.
      _handler = (ConstraintHandler<Annotation>) _constraint.value().newInstance();
    }
    catch (Exception e)
    {
      throw new RuntimeException("Unable to create constraint handler " + _constraint.value().getName());
    }
  }

  public ConstraintViolation validate(Object target)
  {
    Object value = _element.getValue(target);
    
    try
    {
      // If the property is not set and the annotation is not IsValueSet then
      // the validation is skipped. If the annotation _is_ IsValueSet, then
      // validation must not be skipped.
      if (ValueTransformer.NO_VALUE != value || _annotation instanceof IsValueSet)
      {
        _handler.validate(target, value, _annotation);
      }
    }
    catch (ConstraintViolationException err)
    {
      // Records the target, property name, member, the value read and the handler's exception.
      return new ConstraintViolation(target, _element.getName(), _element.getElement(), value, _annotation, err);
    }

    return null;
  }

  public Annotation getAnnotation()
  {
    return _annotation;
  }
}
