package blackboard.data;

import blackboard.platform.validation.service.impl.SettableValueTransformer;
import blackboard.platform.validation.service.impl.UseValueTransformer;

/**
 * A wrapper for a value object.
 * <p>
 * {@code SettableValue} tracks whether a value has been set, so that a value
 * explicitly set to {@code null} can be told apart from a value that was never set.
 *
 * @param <T> the type of the wrapped value
 */
@UseValueTransformer(SettableValueTransformer.class)
public class SettableValue<T>
{
  private T _value = null;
  private boolean _isSet = false;


  /* getters / access methods */
  public T get() throws IllegalStateException
  {
    // A set null is returned as null; only an unset value throws.
    if (_isSet)
    {
      return _value;
    }
    else
    {
      throw new IllegalStateException("Value not set.");
    }
  }

  public void set(T value)
  {
    // Setting null still marks the value as set, which is what sets it apart from clear().
    _isSet = true;
    _value = value;
  }

  public boolean isSet()
  {
    return _isSet;
  }

  public void clear()
  {
    // Returns to the unset state, so get() throws again.
    _isSet = false;
    _value = null;
  }

}
