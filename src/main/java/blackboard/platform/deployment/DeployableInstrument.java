/*
 * Declares what an instrument must supply to be deployed: the work context it lives in, its
 * options, how duplicate recipients are handled, localized text for mail, announcements and
 * alerts, child instruments, and the entitlement uids for each kind of action. The
 * handleDeployment methods, one for each life-cycle step (create, start, end, copy, remove), each
 * receive a Connection from the caller.
 */
package blackboard.platform.deployment;

import blackboard.persist.Id;
import blackboard.platform.intl.BbResourceBundle;

import java.sql.Connection;
import java.util.List;

/**
 * An Instrument that takes part in the deployment life cycle.
 */
public interface DeployableInstrument
extends Instrument
{
  /**
   * Whether duplicate recipients are removed by person or by entity.
   */
  enum DuplicationTolerance
  {
    Person, Entity;
  }

  /**
   * Returned as an array by getDeploymentOptions, so one instrument can report several options or
   * none.
   */
  enum DeploymentOptions
  {
    RequireUserAccount, InstantSubmissions;
  }

  Id getWorkContextId();

  DeploymentOptions[] getDeploymentOptions();

  /**
   * The tolerance is asked for per deployment, so one instrument may answer differently for
   * different deployments.
   */
  DuplicationTolerance getDuplicationTolerance(Deployment dep);

  BbResourceBundle getResourceBundle();

  List<DeployableInstrument> getChildInstruments();

  void handleDeploymentCreate(Deployment deployment, Connection con);

  void handleDeploymentStart(Deployment deployment, Connection con);

  void handleDeploymentEnd(Deployment deployment, Connection con);

  void handleDeploymentCopy(Deployment deployment, Connection con);

  void handleDeploymentRemove(Deployment deployment, Connection con);

  String getAnnouncement();

  String getEmailSubject();

  String getEmailMessage(Deployment deployment);

  String getCourseAnnouncementSubject();

  String getSystemAnnouncementSubject();

  String getCourseAlert(Deployment deployment);

  /**
   * The two-argument alert forms also receive a Response, so the text can depend on it.
   */
  String getCourseAlert(Deployment deployment, Response response);

  String getMyBlackboardAlert(Deployment deployment);

  String getMyBlackboardAlert(Deployment deployment, Response response);

  String getReportDistributionAlert(Id courseId, List<Deployment> relatedDeployments);

  String getContextOwnerTitle();

  boolean getIsPublic();

  String getDeploymentsNavigationHandle();

  String getLinkLabel();

  /**
   * These four each return an entitlement uid for one DeploymentEntitlementType, with different
   * scopes: the context deployment, its submissions, a given work context, or a given deployment.
   */
  String getEntitlementUidForContextDeployment(DeploymentEntitlementType type);

  String getEntitlementUidForContextDeploymentSubmissions(DeploymentEntitlementType type);

  String getEntitlementUidForWorkContext(DeploymentEntitlementType type, Id workContextId);

  String getEntitlementUidForDeployment(DeploymentEntitlementType type, Id deploymentId);
}
