package blackboard.data.navigation;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.api.Visibility;
import blackboard.platform.api.Volatility;

/**
 * Wraps API exceptions for individual tool settings
 * 
 */
@PublicAPI(visibility = Visibility.Undocumented, volatility = Volatility.Evolving, rationale = "This API is still under development, but will be available in a future release")
public class ToolSettingsException extends Exception
{
  private static final long serialVersionUID = -6890352448351055952L;

  // Config error ID
  private ErrorKey _errorKey = ErrorKey.Generic;

  /**
   * Enum that acts as a way to store specific errors names to be used
   */
  public static enum ErrorKey
  {
    /**
     * The key defaults to Generic, and every constructor without a key sets Generic.
     */
    UnsupportedTypeForTool,
    CannotOverrideLockedSetting,
    HierarchyUnavailable,
    Generic,
    NotFound;
  }
  
  /**
   * Constructor, exception error key
   * 
   * @param errorKey The error key
   */
  public ToolSettingsException(ErrorKey errorKey)
  {
    // No message or cause is set, so getMessage returns null and the key is the only detail.
    _errorKey = errorKey;
  }

  /**
   * Constructor, explain exception cause
   * 
   * @param cause Original exception
   */
  public ToolSettingsException(Throwable cause)
  {
    super(cause);
    // The message comes from the cause, as the standard Exception constructor builds it from the
    // cause's toString.
    _errorKey = ErrorKey.Generic;
  }
  
  /**
   * Constructor, explain the exception
   * 
   * @param description the reason for this settings exception
   */
  public ToolSettingsException(String description)
  {
    super(description);
    _errorKey = ErrorKey.Generic;
  }
  
  /**
   * Constructor, exception error key and cause
   * 
   * @param errorKey The error key
   * @param cause Original exception
   */
  public ToolSettingsException(ErrorKey errorKey, Throwable cause)
  {
    super(cause);
    // A null key is stored as given; nothing replaces it with Generic.
    _errorKey = errorKey;
  }
  
  /**
   * Constructor, Exception Error Key and Description
   * 
   * @param errorKey The error key
   * @param description Description of the exception
   */
  public ToolSettingsException(ErrorKey errorKey, String description)
  {
    super(description);
    _errorKey = errorKey;
  }
  
  /**
   * Constructor, Exception Description and cause
   * 
   * @param description Description of the exception
   * @param cause Original exception
   */
  public ToolSettingsException(String description, Throwable cause)
  {
    super(description, cause);
    _errorKey = ErrorKey.Generic;
  }

  /**
   * Constructor, Exception Error Key and Description and cause
   * 
   * @param errorKey The error key
   * @param description Description of the exception
   * @param cause Original exception
   */
  public ToolSettingsException(ErrorKey errorKey, String description, Throwable cause)
  {
    super(description, cause);
    _errorKey = errorKey;
  }

  /**
   * Gets the error key that represents this exception
   * 
   * @return the error key
   */
  public ErrorKey getErrorKey()
  {
    return _errorKey;
  }

  /**
   * Sets the error key that represents this exception
   * 
   * @param errorKey the error key to set
   */
  public void setErrorKey(ErrorKey errorKey)
  {
    // Lets a handler reclassify a caught exception before rethrowing it; a null key is accepted.
    _errorKey = errorKey;
  }
  
}
