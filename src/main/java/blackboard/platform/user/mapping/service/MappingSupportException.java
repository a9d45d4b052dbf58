package blackboard.platform.user.mapping.service;

/**
 * A mapping support extension could not generate a mapping key.
 */
public class MappingSupportException extends Exception
{
  /**
   * Checked, unlike UserMapException and UserMappingException, so callers must catch or declare
   * it.
   */
  private static final long serialVersionUID = 1L;

  public MappingSupportException(String message)
  {
    super(message);
  }

  public MappingSupportException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
