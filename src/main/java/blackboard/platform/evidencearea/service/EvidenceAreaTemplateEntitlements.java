/*
 * Lists the entitlements that govern evidence area templates and turns each one into a uid that
 * SecurityUtil checks for the current user. Context entitlements pass their templated uid through
 * a resolver from EntitlementResolverFactory, optionally bound to a context id, before any check.
 * Non-context entitlements use their uid unchanged.
 */
package blackboard.platform.evidencearea.service;

import blackboard.persist.Id;
import blackboard.platform.security.EntitlementResolverFactory;
import blackboard.platform.security.SecurityUtil;

public class EvidenceAreaTemplateEntitlements
{
  public static enum Entitlement
  {
    VIEW("@X@workContextEntitlement.context@X@.evidencearea_template.VIEW", true), SYSTEM_VIEW(
        "caliper.evidencearea_template.admin.VIEW", false), CREATE(
        "@X@workContextEntitlement.context@X@.evidencearea_template.CREATE", true), MODIFY(
        "@X@workContextEntitlement.context@X@.evidencearea_template.MODIFY", true), DELETE(
        "@X@workContextEntitlement.context@X@.evidencearea_template.DELETE", true), MOVE(
        "@X@workContextEntitlement.context@X@.evidencearea_template.move.EXECUTE", true), COPY(
        "@X@workContextEntitlement.context@X@.evidencearea_template.copy.EXECUTE",
        true), DEPLOYMENT_CREATE("@X@workContextEntitlement.context@X@.evidence_area.deployment.CREATE", true), DEPLOYMENT_VIEW(
        "@X@workContextEntitlement.context@X@.evidence_area.deployment.VIEW",
        true), GENERIC_VIEW("system.generic.VIEW", false), VIEW_360_REPORT("@X@workContextEntitlement.context@X@.evidence_area.360.VIEW", true);

    private final String _uid;
    /**
     * When true, both getUid forms send _uid through a resolver instead of returning it as stored.
     */
    private final boolean _isContextEntitlement;

    Entitlement(String uid, boolean isContextEntitlement)
    {
      _uid = uid;
      _isContextEntitlement = isContextEntitlement;
    }

    public String getUid()
    {
      if (_isContextEntitlement)
      {
        return EntitlementResolverFactory.createResolver().resolve(_uid);
      }
      else
      {
        return _uid;
      }
    }

    public String getUid(Id contextId)
    {
      if (_isContextEntitlement)
      {
        return EntitlementResolverFactory.createResolver(contextId)
            .resolve(_uid);
      }
      else
      {
        return _uid;
      }
    }

    /**
     * Compares against each constant's uid resolved without a context, in declaration order, so a
     * uid resolved for a specific context may match nothing. When nothing matches, it throws an
     * IllegalArgumentException with no message.
     */
    public static final Entitlement toEntitlement(String uid)
    {
      for (Entitlement entitlement : Entitlement.values())
      {
        if (entitlement.getUid().equals(uid))
          return entitlement;
      }
      throw new IllegalArgumentException();
    }

    public boolean isEntitled()
    {
      return SecurityUtil.userHasEntitlement(getUid());
    }

    /**
     * Resolves the uid for the same contextId in which the entitlement is then checked.
     */
    public boolean isEntitled(Id contextId)
    {
      return SecurityUtil.userHasEntitlementInContext(getUid(contextId),
          contextId);
    }

    /**
     * Uses the context-free uid; SecurityUtil decides what happens when the user lacks it.
     */
    public void checkEntitlement()
    {
      SecurityUtil.checkEntitlement(getUid());
    }
  }
}
