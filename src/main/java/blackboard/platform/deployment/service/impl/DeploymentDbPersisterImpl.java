/*
 * Writes and deletes Deployment rows through the persister map from DeploymentMappingFactory,
 * which is separate from the loader map. Each operation has an overload that takes a Connection
 * and one that passes null to it. Deletes run as queries, either by id or by collection key with
 * an optional context filter.
 */
package blackboard.platform.deployment.service.impl;

import blackboard.data.ValidationException;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DeleteByIdQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.SimpleDeleteQuery;
import blackboard.platform.deployment.Deployment;
import blackboard.platform.deployment.service.internal.DeploymentDbPersister;

import java.sql.Connection;

/**
 * DeploymentDbPersisterImpl Class
 * 
 */
public class DeploymentDbPersisterImpl extends NewBaseDbPersister<Deployment> implements DeploymentDbPersister
{

  /**
   * Constructor
   */
  public DeploymentDbPersisterImpl()
  {
    super(false);
  }

  /**
   * {@inheritDoc}
   */
  public void persist(Deployment deployment) throws ValidationException, PersistenceException
  {
    persist(deployment, null);
  }

  /**
   * {@inheritDoc}
   */
  public void persist(Deployment deployment, Connection con) throws ValidationException, PersistenceException
  {
    // Saving goes entirely through the base doPersist, driven by the persister map.
    doPersist(DeploymentMappingFactory.getPersisterMap(), deployment, con);
  }

  /**
   * {@inheritDoc}
   */
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
  {
    deleteById(id, null);
  }

  /**
   * {@inheritDoc}
   */
  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // Deletes the single row whose "id" property matches the given id.
    runQuery(new DeleteByIdQuery(DeploymentMappingFactory.getPersisterMap(), "id", id), con);
  }

  /**
   * {@inheritDoc}
   */
  public void deleteByDeploymentCollectionKey(String key, Id deployerContextId) throws KeyNotFoundException, PersistenceException
  {
    deleteByDeploymentCollectionKey(key, deployerContextId, null);
  }

  /**
   * {@inheritDoc}
   */
  public void deleteByDeploymentCollectionKey(String key, Id deployerContextId, Connection con) throws KeyNotFoundException, PersistenceException
  {

    SimpleDeleteQuery sdq = new SimpleDeleteQuery(DeploymentMappingFactory.getPersisterMap());
    sdq.addWhere("deploymentCollectionKey", key);
    // With an invalid context id no context filter is added, so every deployment with this
    // collection key is deleted, in any context.
    if (Id.isValidPkId(deployerContextId))
    {
      sdq.addWhere("contextId", deployerContextId);
    }

    runQuery(sdq, con);

  }

}
