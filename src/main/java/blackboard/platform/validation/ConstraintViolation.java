package blackboard.platform.validation;

import blackboard.platform.intl.BundleManagerFactory;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;

/**
 * A property value of an object that breaks one of the property's constraints.
 */
public class ConstraintViolation
{
  private final Object _target;
  private final String _name;
  private final AnnotatedElement _element;
  private final Object _value;
  private final Annotation _constraint;
  private final ConstraintViolationException _cause;

  public ConstraintViolation( Object target, String name, AnnotatedElement element, Object value, Annotation constraint,
                              ConstraintViolationException cause )
  {
    _target = target;
    _name = name;
    _element = element;
    _value = value;
    _constraint = constraint;
    _cause = cause;
  }

  public Object getTarget()
  {
    return _target;
  }

  /** The name of the property. */
  public String getName()
  {
    return _name;
  }

  public Object getValue()
  {
    return _value;
  }

  public Annotation getConstraint()
  {
    return _constraint;
  }

  /** The message key. */
  public String getMessage()
  {
    // The exception's message is the bundle key, not display text; use getLocalizedMessage for
    // display.
    return _cause.getMessage();
  }

  public Object[] getMessageParams()
  {
    return _cause.getMessageParams();
  }

  /** The message from the constraint's bundle, or the key when the constraint names no bundle. */
  public String getLocalizedMessage()
  {
    String bundle = _cause.getBundle();
    // The constraints default bundle to empty, so unless one names a bundle, the raw key is
    // returned untranslated.
    if ( bundle == null || bundle.isEmpty() )
    {
      return getMessage();
    }
    // The params fill placeholders in the bundle text. For Length they are min, then max.
    return BundleManagerFactory.getInstance().getBundle( bundle ).getString( getMessage(), getMessageParams() );
  }

  @Override
  public String toString()
  {
    // Example: a Length failure on name with value ab gives "<class>.name = ab: length".
    return _target.getClass().getName() + "." + _name + " = " + _value + ": " + getMessage();
  }
}
