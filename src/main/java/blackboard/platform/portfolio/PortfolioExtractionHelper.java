/*
 * Declares portfolio operations reached through an extension point: review status updates, proxy
 * deployment checks, loading, persisting and deleting evaluation templates, listing template
 * deployments, authorization checks, tool paths, and building portfolio groups and searches.
 * Several persistence methods take a caller's JDBC Connection, while the load methods take none.
 */
package blackboard.platform.portfolio;

import blackboard.base.IFactory;
import blackboard.data.ValidationException;
import blackboard.data.role.PortalRole;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.platform.deployment.Deployment;
import blackboard.platform.extension.util.ExtensionIFactory;
import blackboard.platform.intl.BbResourceBundle;

import java.sql.Connection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public interface PortfolioExtractionHelper {
    public static final String EXTENSION_POINT = "blackboard.platform.portfolioExtractionHelper";
    /**
     * Built once from this interface and EXTENSION_POINT; callers reach the implementation through
     * Factory.
     */
    public static final IFactory<PortfolioExtractionHelper> Factory = ExtensionIFactory
            .getFactory(PortfolioExtractionHelper.class, EXTENSION_POINT, false);

    /**
     * Identifies the submission by a String rather than an Id.
     */
    public void updateReviewStatus(String submissionId, boolean isReviewed) throws PersistenceException;

    public boolean hasProxyDeployments(Id templateId, Connection con) throws PersistenceException;

    public void addPortfolioDeployment(Id deploymentId, Id workContextId, Connection con);

    public List<Deployment> getEPortfolioTemplateDeployments(String contextIdOrCourseId, Connection con)
            throws PersistenceException;

    /**
     * Declares KeyNotFoundException beside PersistenceException, as does the load-all method
     * below.
     */
    public EvaluationPortfolioTemplate loadEPortfolioTemplateById(Id templateId) throws KeyNotFoundException,
            PersistenceException;

    /**
     * Returns a list of some EvaluationPortfolioTemplate subtype, so callers may read elements but
     * not add to it.
     */
    public List<? extends EvaluationPortfolioTemplate> loadEPortfolioTemplatesAll() throws KeyNotFoundException,
            PersistenceException;

    public boolean doesEPortfolioTemplateProxyExist(Id workContextId, Id templateId) throws PersistenceException;

    public void deleteEPortfolioTemplateByWorkContextId(Id workContextId, Connection con) throws PersistenceException;

    /**
     * Can report both ValidationException and PersistenceException.
     */
    public void persistEPortfolioTemplate(EvaluationPortfolioTemplate template, Connection con)
            throws ValidationException, PersistenceException;

    public String getPortfolioSubmittedDateColumnName();

    public DbObjectMap getEPortfolioTemplateDbMap();

    public boolean isAuthorized(HttpServletRequest request, String entitlementUid);

    String getEvidenceAreaPath();

    String getPortfolioPath();

    String getContentAreaPath();

    /**
     * Returns a plain Object and declares Exception, so callers must cast the result and handle
     * any checked exception.
     */
    public Object createPortfolioGroup(boolean allUsers, boolean isEvidence, boolean isComp,
            List<PortalRole> userPortalRoles) throws Exception;

    /**
     * Also returns a plain Object; takes the query, PDF and RTF search flags, and a resource
     * bundle.
     */
    public Object createPortfolioSearch(String searchQuery, boolean searchPdf, boolean searchRtf, BbResourceBundle dlg);

    public boolean isPortfolioCourseToolAvailable();

}
