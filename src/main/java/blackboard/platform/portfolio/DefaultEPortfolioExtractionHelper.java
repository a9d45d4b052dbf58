/*
 * Supplies a do-nothing EPortfolioExtractionHelper: both loading methods leave the given context
 * list untouched, and the public-template check always answers false.
 */
package blackboard.platform.portfolio;

import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.context.ContextEntry;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class DefaultEPortfolioExtractionHelper implements EPortfolioExtractionHelper {

    public void loadPortfolioTemplateObjsIntoCaliperContext(HttpServletRequest request, BbPersistenceManager bbPm,
            List<ContextEntry> contextList) {
        // NOOP
    }

    /**
     * Declares PersistenceException to match the interface, though the empty body never throws it.
     */
    public void loadPortfolioTemplateIntoCaliperContext(Id portfolioTemplateId, List<ContextEntry> contextList)
            throws PersistenceException {
        // NOOP
    }

    public boolean isContextPortfolioTemplatePublic() {
        return false;
    }

}
