/*
 * Loads list-definition mappings with two queries: whether any not-yet-started deployment uses a
 * list definition, and all mappings of one deployment. The first joins the mapping map to the
 * deployment loader map on the deployment id and returns true when the result list is non-empty.
 * The second is a plain select on the deployment id over the caller's connection.
 */
package blackboard.platform.deployment.service.impl;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.deployment.Deployment;
import blackboard.platform.listmanager.ListDefinitionMapping;
import blackboard.platform.listmanager.service.ListDefinitionMappingDbLoader;
import blackboard.platform.listmanager.service.impl.ListDefinitionMappingDbMapFactory;
import blackboard.platform.query.Criteria;

import java.sql.Connection;
import java.util.List;

/**
 * Loads the list definitions chosen as recipients of deployments (deployment_list_def).
 */
public class ListDefinitionMappingDbLoaderImpl extends NewBaseDbLoader<ListDefinitionMapping> implements
    ListDefinitionMappingDbLoader
{
  private static final String MAPPING_ALIAS = "m";
  private static final String DEPLOYMENT_ALIAS = "d";

  /**
   * Whether a deployment not started yet (status Created) has the list definition as recipients.
   */
  public boolean hasUnstartedDeployments(Id listDefId) throws PersistenceException
  {
    SimpleJoinQuery query = new SimpleJoinQuery(ListDefinitionMappingDbMapFactory.getMap(), MAPPING_ALIAS);
    query.setSingleObject(true);
    // The inner join keeps only mappings whose deploymentId matches a deployment's id, so the
    // status criterion below can be tested on that deployment.
    query.addJoin(SimpleJoinQuery.JoinType.Inner, DeploymentMappingFactory.getLoaderMap(), DEPLOYMENT_ALIAS, "id",
                  "deploymentId", false);
    Criteria c = query.getCriteria();
    c.add(c.createBuilder(MAPPING_ALIAS).equal("listDefinitionId", listDefId));
    c.add(c.createBuilder(DEPLOYMENT_ALIAS).equal(DeploymentDef.STATUS, Deployment.Status.Created));
    // Runs with a null connection, unlike loadByDeploymentId, and loads the whole list only to
    // test it for emptiness; a list definition used by one Created deployment and ten started ones
    // still gives true.
    return !new QueryLoader<ListDefinitionMapping>().loadList(this, query, null).isEmpty();
  }

  public List<ListDefinitionMapping> loadByDeploymentId(Id deploymentId, Connection con) throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(ListDefinitionMappingDbMapFactory.getMap());
    query.addWhere("deploymentId", deploymentId);
    return super.loadList(query, con);
  }
}
