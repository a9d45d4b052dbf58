package blackboard.platform.security;

/**
 * A named entitlement that can be checked against the current context.
 */
public interface IEntitlement
{
  /**
   * Answers without failing; checkEntitlement returns nothing, so it can report absence only by
   * not returning normally.
   */
  public boolean isEntitled();

  public void checkEntitlement();

  public void checkEntitlement(String errMsg);

  public Entitlement getEntitlement();

  public String getEntitlementUid();
}
