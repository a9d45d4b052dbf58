/*
 * Persists list-definition mappings. persist saves one mapping, delete removes the row for one
 * deployment and list definition, and deleteByDeploymentId removes every mapping of a deployment.
 * All three run on the caller's connection against the map from ListDefinitionMappingDbMapFactory.
 */
package blackboard.platform.deployment.service.impl;

import blackboard.data.ValidationException;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.SimpleDeleteQuery;
import blackboard.platform.listmanager.ListDefinitionMapping;
import blackboard.platform.listmanager.service.ListDefinitionMappingDbPersister;
import blackboard.platform.listmanager.service.impl.ListDefinitionMappingDbMapFactory;

import java.sql.Connection;

/**
 * Saves and removes the list definitions chosen as recipients of deployments (deployment_list_def).
 */
public class ListDefinitionMappingDbPersisterImpl extends NewBaseDbPersister<ListDefinitionMapping> implements
    ListDefinitionMappingDbPersister
{
  public ListDefinitionMappingDbPersisterImpl()
  {
    super(false);
  }

  public void persist(ListDefinitionMapping mapping, Connection con) throws ValidationException, PersistenceException
  {
    super.doPersist(ListDefinitionMappingDbMapFactory.getMap(), mapping, con);
  }

  public void delete(Id deploymentId, Id listDefinitionId, Connection con) throws PersistenceException
  {
    SimpleDeleteQuery query = new SimpleDeleteQuery(ListDefinitionMappingDbMapFactory.getMap());
    query.addWhere("deploymentId", deploymentId);
    // Both where clauses must match, so only that one deployment and list-definition pair is
    // removed; other deployments using the same definition keep their rows.
    query.addWhere("listDefinitionId", listDefinitionId);
    super.runQuery(query, con);
  }

  public void deleteByDeploymentId(Id deploymentId, Connection con) throws PersistenceException
  {
    SimpleDeleteQuery query = new SimpleDeleteQuery(ListDefinitionMappingDbMapFactory.getMap());
    // Only the deployment filter is set, so every list definition mapped to that deployment is
    // removed in one statement.
    query.addWhere("deploymentId", deploymentId);
    super.runQuery(query, con);
  }
}
