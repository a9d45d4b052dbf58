/*
 * Declares the service operations on deployments: lookups by id, context, mapping key, search or
 * name; saving and loading of criteria; life-cycle steps (create, update, start, stop, copy, move,
 * remove); and a few course-side queries. Starting a deployment and adding its responses each
 * return a DeploymentReport, the same type Deployment.getErrors holds. Most methods take ids
 * rather than loaded Deployment objects.
 */
package blackboard.platform.deployment.service;

import blackboard.data.role.PortalRole;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.deployment.Deployment;
import blackboard.platform.deployment.service.impl.DeploymentDefSearch;
import blackboard.platform.deployment.service.impl.DeploymentException;
import blackboard.platform.deployment.service.internal.DeploymentReport;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * Creates, starts, stops, copies and removes deployments of instruments.
 */
public interface DeploymentManager
{
  List<Deployment> getDeployments(String deploymentMappingKey, Id contextId);

  List<Deployment> loadBySearch(String instrumentKey, Id contextId, DeploymentDefSearch search);

  List<Deployment> getDeploymentsInContext(Id contextId);

  Deployment getDeployment(Id id);

  /**
   * The only lookup that declares DeploymentException; it finds a deployment from four values
   * taken together.
   */
  Deployment getDeployment(String name, String instrumentType, String collectionKey, Id workContextId) throws DeploymentException;

  void createDeployment(Deployment deployment);

  void updateDeployment(Deployment deployment);

  void saveDeploymentCriteria(DeploymentCriteria criteria);

  /**
   * Criteria come in two forms: a DeploymentCriteria for a loaded deployment, or a list of
   * DeploymentCriterion for an id. saveDeploymentCriteria takes the first form.
   */
  DeploymentCriteria loadDeploymentCriteria(Deployment deployment);

  List<DeploymentCriterion> loadDeploymentCriteria(Id deploymentId);

  void moveDeployments(String forInstrumentKey, Id sourceWorkContextId, Id targetWorkContextId);

  void removeDeployment(Id deploymentId);

  void removeDeployments(String deploymentMappingKey, Id contextId);

  void removeAllDeploymentsInContext(Id contextId);

  DeploymentReport startDeployment(Id deploymentId);

  DeploymentReport addDeploymentResponses(Id deploymentId);

  void stopDeployment(Id deploymentId);

  String createUniqueInstrumentKey();

  Deployment copyDeployment(Id deploymentId);

  /**
   * One of only two methods that declare checked database exceptions, the other being
   * loadAllDeploymentFromStats. This one also runs on the caller's Connection.
   */
  void mapCriteriaToCourse(Id courseId, Connection con) throws ConnectionNotAvailableException, PersistenceException, SQLException;

  List<Deployment> getChildDeployments(Id deploymentId);

  List<Deployment> getReleasedDeploymentsForCourse(Id courseId);

  List<Id> loadAllDeploymentFromStats(Id surveyId) throws PersistenceException, SQLException, ConnectionNotAvailableException;

  List<PortalRole> getUsedPortalRoles(Id deploymentId);
}
