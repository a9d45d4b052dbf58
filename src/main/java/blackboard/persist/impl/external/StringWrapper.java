package blackboard.persist.impl.external;

import java.util.Objects;

/**
 * Wraps a {@code String} value together with whether its target database column supports
 * multibyte characters.
 */
public class StringWrapper {
  private final String _value;
  private final boolean _isTargetColumnMultibyte;
  
  /**
   * Creates a new <code>StringWrapper</code> instance.
   * 
   * @param value the <code>String</code> to wrap.
   * @param isTargetColumnMultibyte A <code>boolean</code> trigger that identifies if the string 
   *    belongs to a target column that supports multibyte characters.
   */
  public StringWrapper(String value, boolean isTargetColumnMultibyte) {
    _value = value;
    _isTargetColumnMultibyte = isTargetColumnMultibyte;
  }

  /**
   * Returns the {@link String} object wrapped by this <code>StringWrapper</code> instance.
   * @return the wrapped {@code String} object
   */
  public String getValue() {
    return _value;
  }
  
  /**
   * Tells whether the target database column is multibyte or not.
   * 
   * @return {@code true} if the column supports multibyte data; {@code false} otherwise.
   */
  public boolean isTargetColumnMultibyte() {
    return _isTargetColumnMultibyte;
  }
  
  @Override
  public boolean equals(Object obj) {
    if(obj instanceof StringWrapper) {
      StringWrapper that = (StringWrapper) obj;
      // Both the value and the multibyte flag take part, so the same text bound for different
      // column kinds is not equal; a null value is allowed.
      return Objects.equals(_value, that._value) 
          && _isTargetColumnMultibyte == that._isTargetColumnMultibyte;
    }
    
    return false;
  }
  
  @Override
  public int hashCode() {
    // Built from the same two fields as equals so the hash stays consistent with it.
    return Objects.hash(_value, _isTargetColumnMultibyte);
  }
}
