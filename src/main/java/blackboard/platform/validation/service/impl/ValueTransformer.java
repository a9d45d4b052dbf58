package blackboard.platform.validation.service.impl;

public interface ValueTransformer<T>
{
  // Sentinel value to indicate no value exists
  public static final Object NO_VALUE = new Object();
  
  public Object transformValue(T originalValue);
}
