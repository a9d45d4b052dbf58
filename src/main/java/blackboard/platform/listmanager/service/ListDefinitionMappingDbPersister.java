/*
 * Writes and removes definition-to-deployment mappings on the caller's connection, one pair at a
 * time or all mappings of a deployment at once; Default.getInstance resolves the implementation by
 * TYPE.
 */
package blackboard.platform.listmanager.service;

import blackboard.data.ValidationException;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.listmanager.ListDefinitionMapping;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;

/**
 * Saves the mappings of list definitions to deployments.
 */
public interface ListDefinitionMappingDbPersister extends Persister
{
  public static final String TYPE = "ListDefinitionMappingDbPersister";

  void persist(ListDefinitionMapping mapping, Connection con) throws ValidationException, PersistenceException;

  /**
   * Removes the single mapping identified by both ids; deleteByDeploymentId instead clears every
   * definition from the deployment.
   */
  void delete(Id deploymentId, Id listDefinitionId, Connection con) throws PersistenceException;

  void deleteByDeploymentId(Id deploymentId, Connection con) throws PersistenceException;

  public static final class Default
  {
    public static ListDefinitionMappingDbPersister getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // Looks the persister up anew on each call and casts it to this interface.
      return (ListDefinitionMappingDbPersister) pm.getPersister(TYPE);
    }
  }
}
