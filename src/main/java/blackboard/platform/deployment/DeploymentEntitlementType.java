package blackboard.platform.deployment;

/**
 * Entitlements checked on deployments and their submissions.
 */
public enum DeploymentEntitlementType
{
  /**
   * Values are passed to DeployableInstrument's entitlement uid methods.
   */
  View, Modify, Create, Delete, Caret, Start, End, Copy;
}
