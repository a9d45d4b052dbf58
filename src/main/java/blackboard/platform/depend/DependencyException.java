package blackboard.platform.depend;

/**
 * Raised for problems encountered while resolving or sorting dependencies.
 */
public class DependencyException
extends Exception
{
  private static final long serialVersionUID = -2407148339286385727L;

  /**
   * Checked, so callers of sort must catch or declare it.
   */
  public DependencyException(String message)
  {
    super(message);
  }
}
