/*
 * Declares how portfolio template data is added to a caller-supplied list of ContextEntry objects,
 * either from a servlet request with a persistence manager or from a template Id, and whether the
 * context's template is public.
 */
package blackboard.platform.portfolio;

import blackboard.base.IFactory;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.context.ContextEntry;
import blackboard.platform.extension.util.ExtensionIFactory;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

public interface EPortfolioExtractionHelper
{
    public static final String EXTENSION_POINT = "blackboard.platform.eportfolioExtractionHelper";
    /**
     * Built once from this interface and EXTENSION_POINT, so callers obtain an implementation
     * through Factory rather than naming a class.
     */
    public static final IFactory<EPortfolioExtractionHelper> Factory = ExtensionIFactory
            .getFactory(EPortfolioExtractionHelper.class, EXTENSION_POINT, false);

    public void loadPortfolioTemplateObjsIntoCaliperContext(HttpServletRequest request, BbPersistenceManager bbPm,
            List<ContextEntry> contextList);

    public void loadPortfolioTemplateIntoCaliperContext(Id portfolioTemplateId, List<ContextEntry> contextList)
            throws PersistenceException;

    public boolean isContextPortfolioTemplatePublic();
}
