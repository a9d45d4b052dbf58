package blackboard.platform.deployment.util;

import blackboard.persist.Id;
import blackboard.platform.deployment.DeploymentEntitlementType;
import blackboard.platform.security.EntitlementResolverFactory;
import blackboard.util.resolver.Resolver;

/**
 * A convenience class for converting {@link DeploymentEntitlementType} into the full entitlement uid.
 */
public final class DeploymentEntitlementUidGenerator
{
  /*
   * Entitlement uid suffix information.
   */
  private static final String DEPLOYMENT_COPY_ENTITLEMENT_SUFFIX = "copy.EXECUTE";
  private static final String DEPLOYMENT_END_ENTITLEMENT_SUFFIX = "end.EXECUTE";
  private static final String DEPLOYMENT_START_ENTITLEMENT_SUFFIX = "start.EXECUTE";

  /*
   * Internal names for instruments.
   */
  private static final String EVIDENCE_AREA_INTERNAL_NAME = "evidence_area";
  private static final String PORTFOLIO_INTERNAL_NAME = "portfolio";
  private static final String SURVEY_INTERNAL_NAME = "survey";

  /**
   * Instrument manager keys.
   */
  private static final String EVDNC_KEY = "blackboard.caliper.evidenceAreaInstrumentManager";
  private static final String PRTFL_KEY = "blackboard.caliper.evaluationPortfolioInstrumentManager";
  private static final String SURVEY_KEY = "blackboard.caliper.surveyInstrumentManager";



  /*
   * Submission-specific entitlement information.
   */
  private static final String SUBMISSION = ".submission.";

  /*
   * Context-sensitive entitlement information.
   */
  private static final String WORK_CONTEXT = "@X@workContextEntitlement.context@X@";
  private static final String INSTRUMENT_CONTEXT = "@X@instrument.entitlementName@X@";

  /**
   * Entitlement uid roots.
   */
  private static final String DEPLOYMENT_PREFIX = WORK_CONTEXT + '.' + INSTRUMENT_CONTEXT + '.' + "deployment" + '.';
  /**
   * Both prefixes hold resolver placeholders, e.g. a Start type yields
   * WORK_CONTEXT.INSTRUMENT_CONTEXT.deployment.start.EXECUTE before resolving.
   */
  private static final String SUBMISSION_PREFIX = WORK_CONTEXT + '.' + INSTRUMENT_CONTEXT + '.' + "submissions" + '.';

  private static final String PORTFOLIO_INSTRUMENT_NAME = "prtfl_template";
  private static final String EVIDENCE_AREA_INSTRUMENT_NAME = "evidencearea_template";

  private DeploymentEntitlementUidGenerator()
  {
  }

  /**
   * Gets the entitlement uid for the supplied entitlement and deployment id.
   *
   * @param deploymentId        the deployment id
   * @param entitlementType     the entitlement type
   * @return the entitlement uid
   */
  public static String getEntitlementUid(Id deploymentId,
                                         DeploymentEntitlementType entitlementType)
  {
    // The resolver built for the deployment id fills in the placeholders for that deployment
    // rather than the one in context.
    return EntitlementResolverFactory.createResolver(deploymentId).resolve(DEPLOYMENT_PREFIX + getSuffix(entitlementType));
  }

  /**
   * Gets the entitlement uid for the supplied entitlement type.  This method doesn't take a deployment id
   *
   * @param entitlementType the entitlement type
   * @return the entitlement uid
   */
  public static String getEntitlementUid(DeploymentEntitlementType entitlementType)
  {
    return EntitlementResolverFactory.createResolver().resolve(DEPLOYMENT_PREFIX + getSuffix(entitlementType));
  }

  /**
   * Gets the submission entitlement.  This will be a different string based on the instrument type.
   *
   * @param entitlementType the entitlement type
   * @return the submission entitlement
   */
  public static String getSubmissionEntitlementUid(DeploymentEntitlementType entitlementType)
  {
    String suffix = getSuffix(entitlementType);
    Resolver r = EntitlementResolverFactory.createResolver();
    // The instrument placeholder is resolved alone first so portfolio and evidence area
    // instruments can use their template names instead.
    String instrumentName = r.resolve(INSTRUMENT_CONTEXT);
    if (PORTFOLIO_INTERNAL_NAME.equals(instrumentName))
    {
      return r.resolve(WORK_CONTEXT + '.' + PORTFOLIO_INSTRUMENT_NAME + SUBMISSION + suffix);
    }
    else if (EVIDENCE_AREA_INTERNAL_NAME.equals(instrumentName))
    {
      return r.resolve(WORK_CONTEXT + '.' + EVIDENCE_AREA_INSTRUMENT_NAME + SUBMISSION + suffix);
    }
    // Any other instrument uses the generic submissions prefix.
    return r.resolve(SUBMISSION_PREFIX + suffix);
  }

  /**
   * Returns the internal instrument name based on the instrument manager.
   * @param instrumentType the name of instrument manager of type String.
   * @return the internal instrument name, or an empty string if the instrument manager is not recognised.
   */
  public static String getInstrumentName(String instrumentType)
  {
    String name;
    // Throws NullPointerException on a null type; unknown managers give an empty name.
    if (instrumentType.equals(SURVEY_KEY))
    {
      name = SURVEY_INTERNAL_NAME;
    } else if (instrumentType.equals(PRTFL_KEY))
    {
      name = PORTFOLIO_INTERNAL_NAME;
    } else if (instrumentType.equals(EVDNC_KEY))
    {
      name = EVIDENCE_AREA_INTERNAL_NAME;
    } else
    {
      name = "";
    }
    return name;
  }

  private static String getSuffix(DeploymentEntitlementType entitlementType)
  {
    // Rejected up front because a switch on a null enum would throw NullPointerException.
    if (entitlementType == null)
    {
      throw new IllegalArgumentException();
    }
    String suffix = null;
    switch (entitlementType)
    {
      case View:
      case Modify:
      case Create:
      case Delete:
      case Caret:
        //noinspection ConstantConditions
        suffix = entitlementType.toString().toUpperCase();
        break;
      case Start:
        suffix = DEPLOYMENT_START_ENTITLEMENT_SUFFIX;
        break;
      case End:
        suffix = DEPLOYMENT_END_ENTITLEMENT_SUFFIX;
        break;
      case Copy:
        suffix = DEPLOYMENT_COPY_ENTITLEMENT_SUFFIX;
        break;
      default:
        throw new IllegalArgumentException(entitlementType.name());
    }
    return suffix;
  }
}
