package blackboard.platform.deployment.service.internal;

import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.deployment.Deployment;
import blackboard.platform.deployment.service.impl.DeploymentDefSearch;

import java.sql.Connection;
import java.util.List;

/**
 * DAO for reading Deployment rows. The overloads that take a Connection let callers load inside
 * their own transaction and see rows that are not yet committed.
 */
public interface DeploymentDbLoader extends Loader
{
  /**
   * Registry key that DbLoaderFactory uses to find the implementation. It has to stay in step with
   * Default below.
   */
  static final String TYPE = "DeploymentDbLoader";

  /**
   * Standard way to get a DAO instance
   */
  public static final DbLoaderFactory<DeploymentDbLoader> Default = DbLoaderFactory.newInstance(DeploymentDbLoader.class, TYPE);

  /**
   * Load deployment by its Id
   * 
   * @param deploymentId
   * @return deployment
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public Deployment loadById(Id deploymentId) throws KeyNotFoundException, PersistenceException;

  /**
   * Load deployment by its Id using given connection
   * 
   * @param deploymentId
   * @param connection
   * @return deployment
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public Deployment loadById(Id deploymentId, Connection connection) throws KeyNotFoundException, PersistenceException;

  /**
   * Loads a list of deployments for the given deploymentCollectionKey for a given context
   * @param contextId used to determine criteria to include in result set
   * @param deploymentCollectionKey
   * @return a list of deployments
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public List<Deployment> loadByDeploymentCollectionKey(String deploymentCollectionKey, Id contextId)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Loads a list of all child deployments for a deploymentId.
   * 
   * @param parentId parent deploymentId
   * @param connection
   * @return a list of child deployments
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public List<Deployment> loadChildDeployments(Id parentId, Connection connection) throws KeyNotFoundException, PersistenceException;

  /**
   * Loads a list of deployments for the given deploymentCollectionKey for a given context using given connection.  The context id is used to determine
   * the deployment criteria that get included in the result set
   * 
   * @param deploymentCollectionKey
   * @param contextId used to get criteria
   * @param connection
   * @return a list of deployments
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public List<Deployment> loadByDeploymentCollectionKey(String deploymentCollectionKey, Id contextId, Connection connection)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Search-driven load for one collection key. The Id parameter is named contactId here and is
   * passed as the context, like the other context-scoped loaders.
   */
  public List<Deployment> loadBySearch(String deploymentCollectionKey, Id contactId, DeploymentDefSearch search)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Same search as the overload above, run on the caller's connection so it can join an open
   * transaction.
   */
  public List<Deployment> loadBySearch(String deploymentCollectionKey, Id contactId, DeploymentDefSearch search, Connection conn)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Loads deployments by a context Id
   * 
   * @param contactId
   * @return a list of deployments for the resource identified by the given id
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public List<Deployment> loadByContextId(Id contactId) throws KeyNotFoundException, PersistenceException;


  /**
   * Loads deployments by a context Id using given connection
   * 
   * @param contactId
   * @param connection
   * @return a list of deployments for the resource identified by the given id
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public List<Deployment> loadByContextId(Id contactId, Connection connection) throws KeyNotFoundException, PersistenceException;

  /**
   * Loads a representative deployment by deployment type, instrument def key, deployment def key, and context id.
   * 
   * @param deploymentType deployment type
   * @param instrumentDefKey
   * @param deploymentDefKey
   * @param contactId
   * @param connection
   * @return a representative deployment
   * @throws PersistenceException
   */
  public Deployment load(String deploymentType, String instrumentDefKey, String deploymentDefKey, Id contactId, Connection connection)
    throws PersistenceException;

  /**
   * Loads all the deployments that are scheduled to start.
   * 
   * @return List<Deployment> The list of deployments scheduled to start
   * @throws PersistenceException
   */
  public List<Deployment> loadScheduledToStart() throws PersistenceException;

  /**
   * Loads all the deployments that are scheduled to stop.
   * 
   * @return List<Deployment> The list of deployments scheduled to stop
   * @throws PersistenceException
   */
  public List<Deployment> loadScheduledToStop() throws PersistenceException;

  /**
   * Loads released deployments for a specific course
   * 
   * @return List of deployments
   * @throws PersistenceException
   */
  public List<Deployment> loadReleasedDeploymentsByCourseId(Id courseId) throws PersistenceException;

  /**
   * Loads released deployments for a course given by course Id and a certain instrument definition type
   * 
   * @param instrumentTypeName the internal type of the instrument
   * @return List of deployments
   * @throws PersistenceException
   */
  public List<Deployment> loadReleasedDeploymentsByCourseIdAndInstrument(Id courseId, String instrumentTypeName) throws PersistenceException;

}
