/*
 * Unchecked exception for user mapping failures, so callers need not declare it; it can be built
 * with a message alone or with a cause.
 */
package blackboard.platform.user.mapping.service;

/**
 * Reading or writing user mappings failed.
 */
public class UserMappingException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  public UserMappingException(String message)
  {
    super(message);
  }

  public UserMappingException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
