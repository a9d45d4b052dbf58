/*
 * Unchecked exception with the three usual constructors (message, cause, or both), so callers need
 * not declare it; serialVersionUID fixes its serialized form.
 */
package blackboard.platform.deployment.service.impl;

/**
 * Unchecked failure of a deployment operation.
 */
public class DeploymentException
extends RuntimeException
{
  private static final long serialVersionUID = 2471160389573816232L;

  public DeploymentException(String message)
  {
    super(message);
  }

  public DeploymentException(Throwable cause)
  {
    super(cause);
  }

  public DeploymentException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
