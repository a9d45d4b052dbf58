package blackboard.platform.servlet;

/**
 * Decides whether the current user may reach the resources of one data type.
 */
public interface AuthHandler
{
  /**
   * Takes no arguments, so it judges only the current user, not one particular resource.
   */
  public boolean isAuthorized();
}
