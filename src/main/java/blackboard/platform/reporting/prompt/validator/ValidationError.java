package blackboard.platform.reporting.prompt.validator;

/**
 * A refused parameter value: the parameter's name and the message (both may be bundle keys).
 */
public interface ValidationError
{
  /**
   * RequiredValidator returns the prompt label here, not the parameter key.
   */
  public String getParameterName();

  public String getErrorMessage();
}
