package blackboard.platform.depend;

/**
 * Raised when a dependency sort detects a cycle among the Artifacts in a
 * collection.
 *
 */
public class CycleDetectedException
extends DependencyException
{
  private static final long serialVersionUID = 318773080884756644L;

  /**
   * Carries a fixed message; no details about which Artifacts form the cycle are attached.
   */
  public CycleDetectedException()
  {
    super("A dependency cycle was detected.");
  }
}
