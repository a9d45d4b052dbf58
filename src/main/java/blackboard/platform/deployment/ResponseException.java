package blackboard.platform.deployment;

/**
 * Failure while creating the responses of a deployment.
 */
public class ResponseException
extends RuntimeException
{
  private static final long serialVersionUID = -1297618393021356644L;

  /**
   * Unchecked, so callers need not declare it; the cause keeps the original failure.
   */
  public ResponseException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
