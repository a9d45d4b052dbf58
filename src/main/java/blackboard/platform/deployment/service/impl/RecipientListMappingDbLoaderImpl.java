/*
 * Loads deployment-to-recipient-list mappings with three reads keyed by deployment id: the raw
 * mappings, only the mappings whose list came from a list definition, and the recipient lists
 * themselves. The last two join the mapping map (alias m) and the recipient list map (alias l) in
 * opposite directions. Mappings are joined to lists so the filter can test the list's
 * parentListDefinitionId. Lists are joined to mappings so that lists, not mapping rows, come back.
 */
package blackboard.platform.deployment.service.impl;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.listmanager.RecipientList;
import blackboard.platform.listmanager.RecipientListMapping;
import blackboard.platform.listmanager.service.RecipientListMappingDbLoader;
import blackboard.platform.listmanager.service.impl.RecipientListDbMap;
import blackboard.platform.listmanager.service.impl.RecipientListMappingDbMap;
import blackboard.platform.query.Criteria;

import java.sql.Connection;
import java.util.List;

/**
 * Loads the recipient lists mapped to deployments (deployment_mat_list).
 */
public class RecipientListMappingDbLoaderImpl extends NewBaseDbLoader<RecipientListMapping> implements
    RecipientListMappingDbLoader
{
  private static final String MAPPING_ALIAS = "m";
  private static final String LIST_ALIAS = "l";

  public List<RecipientListMapping> loadMappingsByDeploymentId(Id deploymentId, Connection con)
      throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(RecipientListMappingDbMap.MAP);
    query.addWhere("deploymentId", deploymentId);
    return super.loadList(query, con);
  }

  /**
   * The lists a deployment makes from its affiliations at its start (its context lists, and the list
   * of its uploaded e-mail files) belong to no list definition; the others are versions of list
   * definitions chosen as recipients.
   */
  public List<RecipientListMapping> loadNonAffiliationMappingsByDeploymentId(Id deploymentId, Connection con)
      throws PersistenceException
  {
    SimpleJoinQuery query = new SimpleJoinQuery(RecipientListMappingDbMap.MAP, MAPPING_ALIAS);
    query.setSingleObject(true);
    // Joins the list's id to the mapping's recipientListId, so the list's columns can be tested in
    // the criteria.
    query.addJoin(SimpleJoinQuery.JoinType.Inner, RecipientListDbMap.MAP, LIST_ALIAS, "id", "recipientListId", false);
    Criteria c = query.getCriteria();
    c.add(c.createBuilder(MAPPING_ALIAS).equal("deploymentId", deploymentId));
    // A non-null parentListDefinitionId keeps the versions of list definitions and drops the
    // affiliation lists.
    c.add(c.createBuilder(LIST_ALIAS).isNotNull("parentListDefinitionId"));
    return new QueryLoader<RecipientListMapping>().loadList(this, query, con);
  }

  public List<RecipientList> loadRecipientListsByDeploymentId(Id deploymentId, Connection con)
      throws PersistenceException
  {
    SimpleJoinQuery query = new SimpleJoinQuery(RecipientListDbMap.MAP, LIST_ALIAS);
    query.setSingleObject(true);
    // The join keys are swapped compared with the query above because the lists are the primary
    // map here: the mapping's recipientListId equals the list's id.
    query.addJoin(SimpleJoinQuery.JoinType.Inner, RecipientListMappingDbMap.MAP, MAPPING_ALIAS, "recipientListId", "id",
                  false);
    Criteria c = query.getCriteria();
    // Filtering is on the mapping alias, so only lists reached through a mapping of this
    // deployment are returned.
    c.add(c.createBuilder(MAPPING_ALIAS).equal("deploymentId", deploymentId));
    return new QueryLoader<RecipientList>().loadList(this, query, con);
  }
}
