/*
 * Describes an evaluation portfolio template that can be deployed: its Id, parent and work
 * context, boolean flags with paired setters, the instrument key, callbacks run around a
 * Deployment, preview and submission paths, announcement and alert texts, and entitlement uid
 * lookups. Several path, message and entitlement methods take a Deployment, an Id or a
 * DeploymentEntitlementType, so their answer can depend on that argument.
 */
package blackboard.platform.portfolio;

import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.deployment.DeployableInstrument;
import blackboard.platform.deployment.Deployment;
import blackboard.platform.deployment.DeploymentEntitlementType;
import blackboard.platform.deployment.InstrumentType;
import blackboard.platform.deployment.Response;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.security.AccessException;
import blackboard.platform.workctx.WorkContextInfo;
import blackboard.util.resolver.Resolver;

import java.sql.Connection;
import java.util.List;

public interface EvaluationPortfolioTemplate
{
    public DataType getDataType();

    public boolean isFrozen();

    public Id getParentId();

    public void setParentId(Id id);

    public boolean isProxyDeploymentAllowed();

    public void setProxyDeploymentAllowed(boolean b);

    public boolean isPublic();

    public void setPublic(boolean b);

    public boolean isReflectionRequired();

    public void setReflectionRequired(boolean b);

    public boolean isSelfEvaluationAllowed();

    public void setSelfEvaluationAllowed(boolean b);

    public boolean isCopyAllowed();

    public void setCopyAllowed(boolean b);

    public Id getWorkContextId();

    public void setWorkContextId(Id id);

    public boolean isDisclaimerRequired();

    public void setDisclaimerRequired(boolean b);

    public WorkContextInfo getWorkContextInfo();

    public String getContextOwnerTitle();

    public InstrumentType getInstrumentType();

    public void setInstrumentKey(String key);

    public String getInstrumentKey();

    /**
     * Returns an array of DeployableInstrument's nested DeploymentOptions type rather than a
     * collection.
     */
    public DeployableInstrument.DeploymentOptions[] getDeploymentOptions();

    public String getReportingUrl();

    public String getSubmissionPath(Deployment dep);

    /**
     * This and the four hooks below each receive the Deployment and a JDBC Connection supplied by
     * the caller, with no return value and no checked exception.
     */
    public void handleDeploymentStart(Deployment dep, Connection con);

    public void handleDeploymentEnd(Deployment dep, Connection con);

    public void handleDeploymentCopy(Deployment dep, Connection con);

    public void handleDeploymentCreate(Deployment dep, Connection con);

    public void handleDeploymentRemove(Deployment dep, Connection con);

    public String getInstrumentPreviewPath();

    /**
     * Overload of the preview path that takes a Deployment, beside the no-argument form above.
     */
    public String getInstrumentPreviewPath(Deployment dep);

    public String getSubmissionDetailsPath(Deployment dep);

    public Id getReportContextId();

    public DeployableInstrument.DuplicationTolerance getDuplicationTolerance(Deployment dep);

    public String getAnnouncement();

    public String getEmailSubject();

    public String getEmailMessage(Deployment dep);

    public String getCourseAnnouncementSubject();

    public String getSystemAnnouncementSubject();

    public BbResourceBundle getResourceBundle();

    public String get360ViewEntitlement();

    /**
     * A second boolean accessor next to isPublic, with no setter of its own.
     */
    public boolean getIsPublic();

    public List<DeployableInstrument> getChildInstruments();

    public String getEntitlementUidForContextDeployment(DeploymentEntitlementType depEnType);

    /**
     * The only entitlement lookup here declared to throw AccessException.
     */
    public String getEntitlementUidForContextDeploymentSubmissions(DeploymentEntitlementType depEnType)
            throws AccessException;

    /**
     * Unlike the context lookups, this and the next take an explicit Id of a work context or
     * deployment.
     */
    public String getEntitlementUidForWorkContext(DeploymentEntitlementType depEnType, Id workContextId);

    public String getEntitlementUidForDeployment(DeploymentEntitlementType depEnType, Id deploymentId);

    public void attachResolvers(Resolver resolver);

    public String getDeploymentsNavigationHandle();

    /**
     * Alert texts come in two overloads each, with and without a Response.
     */
    public String getCourseAlert(Deployment deployment);

    public String getMyBlackboardAlert(Deployment deployment);

    public String getCourseAlert(Deployment deployment, Response response);

    public String getMyBlackboardAlert(Deployment deployment, Response response);

    public String getLinkLabel();

    /**
     * Takes a report context Id together with a list of deployments.
     */
    public String getReportDistributionAlert(Id reportContextId, List<Deployment> deployments);

    public Id getId();
}
