/*
 * Declares the persister contract for Deployment rows, obtained through the Default factory
 * registered under TYPE. Each operation comes in a pair, one without a connection and one taking
 * the caller's Connection. The pairs cover saving a deployment, deleting it by id, and deleting by
 * deployment collection key within a deployer context.
 */
package blackboard.platform.deployment.service.internal;

import blackboard.data.ValidationException;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.deployment.Deployment;

import java.sql.Connection;

/**
 * DAO for saving and deleting Deployment rows.
 */
public interface DeploymentDbPersister
extends Persister
{
  String TYPE = "DeploymentDbPersister";

  /**
   * Default is created once, from the interface class and TYPE, and callers use it to obtain the
   * implementation.
   */
  DbPersisterFactory<DeploymentDbPersister> Default = DbPersisterFactory.newInstance(DeploymentDbPersister.class, TYPE);

  void persist(Deployment deployment) throws ValidationException, PersistenceException;

  void persist(Deployment deployment, Connection con) throws ValidationException, PersistenceException;

  void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

  void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  void deleteByDeploymentCollectionKey(String key, Id deployerContextId) throws KeyNotFoundException, PersistenceException;

  void deleteByDeploymentCollectionKey(String key, Id deployerContextId, Connection con) throws KeyNotFoundException, PersistenceException;
}
