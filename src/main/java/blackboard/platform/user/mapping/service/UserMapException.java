package blackboard.platform.user.mapping.service;

/**
 * A user map is missing, duplicated or could not be used.
 */
public class UserMapException extends RuntimeException
{
  /**
   * Unchecked, unlike MappingSupportException, so callers need not declare it.
   */
  private static final long serialVersionUID = 1L;

  public UserMapException(String message)
  {
    super(message);
  }

  public UserMapException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
