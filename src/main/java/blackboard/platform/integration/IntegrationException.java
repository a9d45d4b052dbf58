package blackboard.platform.integration;

/**
 * A failure in exchanging data with an integrated system.
 */
public class IntegrationException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  /**
   * Unchecked, so methods may declare it without forcing callers to catch it.
   */
  public IntegrationException(String message)
  {
    super(message);
  }
}
