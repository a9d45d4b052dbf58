package blackboard.platform.security;

/**
 * Something that carries a set of entitlements, such as a role.
 */
public interface Entitled
{
  /**
   * GroupRole loads a fresh set on every call, so callers that check often should keep the result.
   */
  public Entitlements getEntitlements();
}
