package blackboard.platform.validation.service.impl;

import blackboard.platform.validation.constraints.Constraint;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.util.ArrayList;
import java.util.List;

/**
 * A property of a class (read through a method or field) with the constraint annotations on it.
 */
public abstract class ConstrainedElement<T extends AnnotatedElement>
{
  private final String _name;
  private final T _element;
  private final List<ConstraintValidator> _constraints = new ArrayList<ConstraintValidator>();

  protected ConstrainedElement( String name, T element )
  {
    _name = name;
    _element = element;
    // Only annotations whose own type carries @Constraint become validators; other annotations on
    // the element are ignored.
    for ( Annotation annotation : element.getAnnotations() )
    {
      Constraint constraint = annotation.annotationType().getAnnotation( Constraint.class );
      if ( constraint != null )
      {
        // The list is filled only here, so a property's constraints are fixed once its element is
        // built.
        _constraints.add( new ConstraintValidator( this, annotation, constraint ) );
      }
    }
  }

  public String getName()
  {
    return _name;
  }

  public T getElement()
  {
    return _element;
  }

  public List<ConstraintValidator> getConstraints()
  {
    return _constraints;
  }

  /** The property's value on the target, or {@link ValueTransformer#NO_VALUE} when it holds none. */
  public abstract Object getValue( Object target );
}
