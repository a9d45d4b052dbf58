package blackboard.platform.deployment.service.impl;

import blackboard.data.ValidationException;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.GenericUpdateQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.SimpleDeleteQuery;
import blackboard.platform.listmanager.RecipientListMapping;
import blackboard.platform.listmanager.service.RecipientListMappingDbPersister;
import blackboard.platform.listmanager.service.impl.RecipientListMappingDbMap;

import java.sql.Connection;
import java.util.Calendar;

/**
 * Saves and removes the recipient lists mapped to deployments (deployment_mat_list).
 */
public class RecipientListMappingDbPersisterImpl extends NewBaseDbPersister<RecipientListMapping> implements
    RecipientListMappingDbPersister
{
  public RecipientListMappingDbPersisterImpl()
  {
    super(false);
  }

  public void persist(RecipientListMapping mapping, Connection con) throws ValidationException, PersistenceException
  {
    super.doPersist(RecipientListMappingDbMap.MAP, mapping, con);
  }

  /** Removes the mappings of the recipient list with the id (DeploymentStarter passes a generated list's id). */
  public void deleteById(Id id, Connection con) throws PersistenceException
  {
    SimpleDeleteQuery query = new SimpleDeleteQuery(RecipientListMappingDbMap.MAP);
    // Filters on recipientListId, not on the mapping's own key. The list's mappings to every
    // deployment are removed.
    query.addWhere("recipientListId", id);
    super.runQuery(query, con);
  }

  /** Stamps every list mapping of the deployment with the send time. */
  public void updateSendTimes(Id deploymentId, Calendar sendTime) throws PersistenceException
  {
    GenericUpdateQuery query = new GenericUpdateQuery(RecipientListMappingDbMap.MAP);
    // Overwrites any earlier send time on all of the deployment's mappings. No condition checks
    // whether a send time is already set.
    query.set("sendTime", sendTime);
    query.getCriteria().add(query.getCriteria().equal("deploymentId", deploymentId));
    // Passes no caller connection, unlike the other methods here.
    super.runQuery(query, null);
  }
}
