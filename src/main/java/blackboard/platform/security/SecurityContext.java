package blackboard.platform.security;

import blackboard.persist.Id;

/**
 * Entitlements that hold within one object (a course, a group, a forum ...) of the current
 * context, as contributed by the context handlers.
 */
public interface SecurityContext
{
  /**
   * @return the id of the object the entitlements hold in
   */
  public Id getContextId();

  /**
   * Entitlements that hold within the object of getContextId.
   */
  public Entitlements getEntitlements();
}
