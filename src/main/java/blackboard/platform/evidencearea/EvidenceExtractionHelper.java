/*
 * Collects operations on evidence areas. These cover loading, persisting and deleting templates,
 * tracking their proxy deployments, and moving evidence-area objects in and out of a Caliper
 * context. They also expose the DbObjectMaps used to query evidence areas and search evidence-area
 * views by version or name. Some methods take the caller's Connection, and the rest take none.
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

/**
 * Access to evidence area (portfolio) templates and their deployments; the default
 * implementation is {@link DefaultEvidenceExtractionHelper}.
 */
public interface EvidenceExtractionHelper
{
  EvidenceAreaTemplate loadEvidenceAreaTemplateByDeploymentId(Id inClassDeploymentId, Connection c) throws KeyNotFoundException, PersistenceException;

  List<EvidenceAreaTemplate> loadAllEvidenceAreaTemplates() throws KeyNotFoundException, PersistenceException;

  boolean doesEvidenceAreaTemplateProxyExist(Id id, Id workContextId) throws PersistenceException;

  /**
   * Removes the templates of the course or organization whose id is given, on the caller's
   * connection.
   */
  void deleteEvidenceAreaTemplateByWorkContextId(Id courseOrOrgId, Connection c) throws PersistenceException;

  void persistEvidenceAreaTemplate(EvidenceAreaTemplate eaTemplate) throws ValidationException, PersistenceException;

  void persistEvidenceAreaTemplate(EvidenceAreaTemplate eaTemplate, Connection c) throws ValidationException, PersistenceException;

  boolean hasEvidenceAreaTemplateProxyDeployments(Id workContextId, Connection c) throws PersistenceException;

  /**
   * Unlike the other writes, declares no checked exceptions, so its failures can only surface as
   * unchecked ones.
   */
  void addEvidenceAreaDeployment(Id id, Id erId, Connection c);

  List<EvidenceAreaTemplate> loadByParentPortfolioTemplateId(Id inId, Connection c) throws KeyNotFoundException, PersistenceException;

  EvidenceAreaTemplate loadEvidenceAreaTemplateById(Id portfolioTemplateID) throws KeyNotFoundException, PersistenceException;

  /**
   * Takes the id as a String rather than an Id, unlike the other methods.
   */
  void updateReviewStatus(String id, boolean reviewStatus) throws PersistenceException;

  /**
   * Takes the request, a persistence manager and context entries; with the getter and setter
   * below, it moves evidence-area objects, typed only as Object, in and out of a Caliper context.
   */
  void loadEvidenceAreaObjsIntoCaliperContext(HttpServletRequest request, BbPersistenceManager bbPm, List<ContextEntry> contexts);

  Object getEvidenceAreaObjsFromCaliperContext();

  void setEvidenceAreaIntoCaliperContext(Object evidenceAreaObjs);

  void persistInstantSubmissions(Id destEvidenceAreaId, Connection connection);

  DbObjectMap getPortfolioEvidenceAreaDbMapping();

  DbObjectMap getEvidenceAreaDbMapping();

  DbObjectMap getEvidenceAreaListViewDbMapping();

  DbObjectMap getEvidenceAreaReviewDbMapping();

  DbObjectMap getEvidenceAreaFileDbMapping();

  /**
   * Runs a query the caller builds and may throw AccessException; the two list methods below
   * search by evidence-area name or by version instead.
   */
  List<? extends OutcomesEvidenceAreaView> versionPickerSearch(UnmarshallSelectQuery selectQuery) throws AccessException;

  List<? extends OutcomesEvidenceAreaView> getEvidenceAreaVersionList(String evidenceAreaName) throws PersistenceException;

  List<? extends OutcomesEvidenceAreaView> getEvidenceAreaList(String versionName, EASearchField searchField, SearchOperator operator);
}
