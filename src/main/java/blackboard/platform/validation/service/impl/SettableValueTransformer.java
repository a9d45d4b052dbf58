/*
 * Turns a SettableValue into its contents when it is set, and into the NO_VALUE sentinel
 * otherwise, so validators can skip unset values.
 */
package blackboard.platform.validation.service.impl;

import blackboard.data.SettableValue;

public class SettableValueTransformer<T> implements ValueTransformer<SettableValue<T>>
{
  @SuppressWarnings("unchecked")
  @Override
  public Object transformValue(SettableValue<T> originalValue)
  {
    if (originalValue.isSet())
    {
      return originalValue.get();
    }
    
    return NO_VALUE;
  }

}
