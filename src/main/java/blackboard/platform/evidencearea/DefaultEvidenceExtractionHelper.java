/*
 * Implements EvidenceExtractionHelper with fixed answers and no side effects. Every loader,
 * lookup, search and mapping getter returns null, and both existence checks return false. Every
 * persist, delete, update and context method returns without doing anything. Callers must treat a
 * null result as possible, since no template, list, view or DbObjectMap is ever produced.
 */
package blackboard.platform.evidencearea;

import blackboard.data.ValidationException;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.SearchOperator;
import blackboard.persist.impl.UnmarshallSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.platform.context.ContextEntry;
import blackboard.platform.evidencearea.service.EASearchField;
import blackboard.platform.evidencearea.service.OutcomesEvidenceAreaView;
import blackboard.platform.security.AccessException;

import java.sql.Connection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class DefaultEvidenceExtractionHelper implements EvidenceExtractionHelper
{

  @Override
  public EvidenceAreaTemplate loadEvidenceAreaTemplateByDeploymentId(Id inClassDeploymentId, Connection c)
      throws KeyNotFoundException, PersistenceException
  {
    // The id and connection are ignored; no query runs, and the caller gets null rather than a
    // KeyNotFoundException.
    return null;
  }

  @Override
  public List<EvidenceAreaTemplate> loadAllEvidenceAreaTemplates()
      throws KeyNotFoundException, PersistenceException
  {
    // Returns null, not an empty list, so a caller must check before iterating the result.
    return null;
  }

  @Override
  public boolean doesEvidenceAreaTemplateProxyExist(Id id, Id workContextId) throws PersistenceException
  {
    // Returns false for any id pair, so callers always take the no-proxy path.
    return false;
  }

  @Override
  public void deleteEvidenceAreaTemplateByWorkContextId(Id courseOrOrgId, Connection  c) throws PersistenceException
  {
    // Nothing is deleted, the connection is left untouched, and no PersistenceException is thrown.
    return;
    
  }

  @Override
  public void persistEvidenceAreaTemplate(EvidenceAreaTemplate eaTemplate)
      throws ValidationException, PersistenceException
  {
    // Neither persist overload validates or stores the template, so no ValidationException arises
    // even for null input.
    return;
    
  }

  @Override
  public void persistEvidenceAreaTemplate(EvidenceAreaTemplate eaTemplate, Connection  c)
      throws ValidationException, PersistenceException
  {
    return;
    
  }

  @Override
  public boolean hasEvidenceAreaTemplateProxyDeployments(Id workContextId, Connection  c) throws PersistenceException
  {
    // Like the proxy check above, this reports no deployments whatever the work context.
    return false;
  }

  @Override
  public void addEvidenceAreaDeployment(Id id, Id erId, Connection c)
  {
    return;
  }

  @Override
  public List<EvidenceAreaTemplate> loadByParentPortfolioTemplateId(Id inId, Connection c)
      throws KeyNotFoundException, PersistenceException
  {
    return null;
  }

  @Override
  public EvidenceAreaTemplate loadEvidenceAreaTemplateById(Id portfolioTemplateID)
      throws KeyNotFoundException, PersistenceException
  {
    return null;
  }

  @Override
  public void updateReviewStatus(String id, boolean reviewStatus) throws PersistenceException
  {
    // The review status is discarded, and later loads cannot reflect it because they return null.
    return;
  }

  @Override
  public void loadEvidenceAreaObjsIntoCaliperContext(HttpServletRequest request,
                                                     BbPersistenceManager bbPm,
                                                     List<ContextEntry> contexts)
  {
   // Adds no entries, so the contexts list is left exactly as passed in.
   return;
  }

  @Override
  public Object getEvidenceAreaObjsFromCaliperContext()
  {
    // Returns null even after setEvidenceAreaIntoCaliperContext, because that setter keeps
    // nothing.
    return null;
  }

  @Override
  public void setEvidenceAreaIntoCaliperContext(Object evidenceAreaObjs)
  {
    return;
  }

  @Override
  public void persistInstantSubmissions(Id destEvidenceAreaId, Connection connection)
  {
   return;
  }

  @Override
  public DbObjectMap getPortfolioEvidenceAreaDbMapping()
  {
    // Each of the five mapping getters returns null, so a caller must check the mapping before
    // building a query from it.
    return null;
  }
  
  @Override
  public DbObjectMap getEvidenceAreaDbMapping()
  {
    return null;
  }

  @Override
  public DbObjectMap getEvidenceAreaListViewDbMapping()
  {
    return null;
  }

  @Override
  public DbObjectMap getEvidenceAreaReviewDbMapping()
  {
    return null;
  }

  @Override
  public DbObjectMap getEvidenceAreaFileDbMapping()
  {
    return null;
  }

  @Override
  public List<? extends OutcomesEvidenceAreaView> versionPickerSearch(UnmarshallSelectQuery selectQuery) throws AccessException
  {
    // None of the three view searches reads its query, name or search arguments; each returns
    // null, and versionPickerSearch never throws AccessException.
    return null;
  }

  @Override
  public List<? extends OutcomesEvidenceAreaView> getEvidenceAreaVersionList(String evidenceAreaName) throws PersistenceException
  {
    return null;
  }

  @Override
  public List<? extends OutcomesEvidenceAreaView> getEvidenceAreaList(String versionName,
                                                                      EASearchField searchField, SearchOperator operator)
  {
    return null;
  }

}
