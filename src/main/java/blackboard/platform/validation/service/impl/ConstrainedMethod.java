/*
 * Reads a constrained property by calling its getter with no arguments. If the getter's return
 * type carries UseValueTransformer, the result is passed through a new instance of the named
 * transformer.
 */
package blackboard.platform.validation.service.impl;

import java.lang.reflect.Method;

public class ConstrainedMethod extends ConstrainedElement<Method>
{
  private static final Object[] NULL_ARGS = new Object[0];

  public ConstrainedMethod(String name, Method element)
  {
    super(name, element);
  }

  public Object getValue(Object target)
  {
    try
    {
      Object value = getElement().invoke(target, NULL_ARGS);

      // Check for any value transformer on the method return type
      UseValueTransformer annotation = getElement().getReturnType().getAnnotation(UseValueTransformer.class);
      if (annotation != null)
      {
        // A fresh transformer is built on every call through its no-argument constructor.
        ValueTransformer valueTransformer = annotation.value().newInstance();
        value = valueTransformer.transformValue(value);
      }

      return value;
    }
    catch (Exception err)
    {
      // Any failure, including one thrown by the getter, becomes a RuntimeException.
      throw new RuntimeException("Unable to get value for method " + getElement());
    }
  }
}
