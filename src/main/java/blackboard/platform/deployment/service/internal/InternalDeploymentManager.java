/*
 * Extends DeploymentManager with the operations run on deployments: creating, updating, starting,
 * stopping, copying and removing them. It also saves and loads their criteria and loads child,
 * released and course-related deployments. Starting a deployment and adding responses return a
 * DeploymentReport; the other methods return data or nothing.
 */
package blackboard.platform.deployment.service.internal;

import blackboard.data.role.PortalRole;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.deployment.Deployment;
import blackboard.platform.deployment.service.DeploymentCriteria;
import blackboard.platform.deployment.service.DeploymentCriterion;
import blackboard.platform.deployment.service.DeploymentManager;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public interface InternalDeploymentManager extends DeploymentManager
{

  public abstract void createDeployment(Deployment deployment);

  public abstract void updateDeployment(Deployment deployment);

  /**
   * This is the only method in this interface that carries the Transaction annotation.
   */
  @Transaction()
  public abstract void saveDeploymentCriteria(DeploymentCriteria deploymentCriteria);

  /**
   * Two overloads: loading by id returns the raw list of criteria, and loading by deployment
   * returns the assembled DeploymentCriteria.
   */
  public abstract List<DeploymentCriterion> loadDeploymentCriteria(Id deploymentId);

  public abstract DeploymentCriteria loadDeploymentCriteria(Deployment deployment);

  @Override
  public abstract void removeDeployment(Id deploymentId);

  public abstract DeploymentReport startDeployment(Id deploymentId);

  public abstract void stopDeployment(Id deploymentId);

  public abstract DeploymentReport addDeploymentResponses(Id deploymentId);

  public abstract Deployment copyDeployment(Id deploymentId);

  public abstract List<Deployment> getChildDeployments(Id deploymentId);

  public abstract List<Deployment> getReleasedDeploymentsForCourse(Id courseId);

  public abstract List<Deployment> getReleasedDeploymentsByCourseIdAndInstrument(Id courseId, String instrumentTypeName) throws PersistenceException;

  /**
   * Works on the caller's connection and, like loadAllDeploymentFromStats, declares SQL and
   * connection exceptions.
   */
  public abstract void mapCriteriaToCourse(Id courseId, Connection conn) throws ConnectionNotAvailableException, PersistenceException, SQLException;

  public abstract List<PortalRole> getUsedPortalRoles(Id courseId);

  public abstract List<Id> loadAllDeploymentFromStats(Id courseId) throws PersistenceException, SQLException, ConnectionNotAvailableException;
}
