package blackboard.platform.deployment.util;

import blackboard.persist.Id;
import blackboard.platform.common.instrument.AbstractInstrumentContextHandler;
import blackboard.platform.deployment.DeployableInstrument;
import blackboard.platform.deployment.DeploymentEntitlementType;
import blackboard.platform.security.AccessException;
import blackboard.platform.security.SecurityUtil;

/**
 * Utility class for checking entitlements.
 */
public final class DeploymentEntitlementUtil
{

  /**
   * Constructor.
   */
  private DeploymentEntitlementUtil()
  {
      // Empty
  }

  /**
   * Checks that the user has the entitlement with the supplied name, otherwise throws an
   * {@link AccessException}.
   *
   * @param entitlementType the entitlement type
   * @throws AccessException if the user doesn't have the specified entitlement
   */
  public static void check(DeploymentEntitlementType entitlementType) throws AccessException
  {
    // Throws AccessException when no instrument is in context, as well as when the entitlement is
    // missing.
    String uid = getInstrumentInContext().getEntitlementUidForContextDeployment(entitlementType);
    SecurityUtil.checkEntitlement(uid);
  }

  /**
   * Checks if the user has the entitlement with the supplied name.
   *
   * @param entitlementType the entitlement type
   * @return true if the user has the entitlement
   */
  public static boolean userHas(DeploymentEntitlementType entitlementType)
  {
    // Also throws AccessException, not false, when no instrument is in context.
    String uid = getInstrumentInContext().getEntitlementUidForContextDeployment(entitlementType);
    return SecurityUtil.userHasEntitlement(uid);
  }

  /**
   * Checks if the user has an entitlement of the given type for an instrument in the given context
   *
   * @param entitlementType the entitlement type
   * @param targetContextId the id of the context which is targeted for the entitlement
   * @return true if the user has the entitlement in the given context
   */
  public static boolean userHasEntitlementInContext(DeploymentEntitlementType entitlementType,
                                                    Id targetContextId)
  {
    String uid = getInstrumentInContext().getEntitlementUidForWorkContext(entitlementType, targetContextId);
    // The entitlement is checked against the target context, not the current one.
    return SecurityUtil.userHasEntitlementInContext(uid, targetContextId);
  }

  /**
   * Checks if the user has the submission entitlement with the supplied name.
   *
   * @param entitlementType the entitlement type
   * @return true if the user has the entitlement
   */
  public static boolean userHasSubmissionEntitlement(DeploymentEntitlementType entitlementType)
  {
    String uid = getInstrumentInContext().getEntitlementUidForContextDeploymentSubmissions(entitlementType);
    return SecurityUtil.userHasEntitlement(uid);
  }

  /**
   * Convenience method to get the entitlement uid for the specified deployment and entitlement,
   * as provided by the instrument in context.
   *
   * @param deploymentId        the deployment id
   * @param entitlementType     the entitlement type
   * @return the entitlement uid
   */
  public static String getEntitlementUid(Id deploymentId,
                                         DeploymentEntitlementType entitlementType)
  {
    return getInstrumentInContext().getEntitlementUidForDeployment(entitlementType, deploymentId);
  }

  /**
   * Convenience method to get the entitlement uid for the current deployment in context and entitlement,
   * as provided by the instrument in context.
   *
   * @param entitlementType the entitlement type
   * @return the entitlement uid
   */
  public static String getEntitlementUid(DeploymentEntitlementType entitlementType)
  {
    return getInstrumentInContext().getEntitlementUidForContextDeployment(entitlementType);
  }

  /**
   * Get instrument from context.
   *
   * @return Get current instrument in context
   */
  private static DeployableInstrument getInstrumentInContext()
      throws AccessException
  {
    DeployableInstrument di = AbstractInstrumentContextHandler.getInstrumentFromContext();
    if (di == null)
    {
      // Every public method here depends on this, so all of them fail the same way without an
      // instrument in context.
      throw new AccessException("Error looking up instrument in context", "<undetermined>");
    }

    return di;
  }
}
