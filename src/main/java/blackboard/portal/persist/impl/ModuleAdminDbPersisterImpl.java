/*
 * Writes module administrator links through ModuleAdminDbMap.MAP and removes them by the module
 * and user pair; there is no delete by id here. Each method without a Connection forwards null to
 * its overload.
 */
package blackboard.portal.persist.impl;

import blackboard.data.ValidationException;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DeleteQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.portal.data.ModuleAdmin;
import blackboard.portal.persist.ModuleAdminDbPersister;

import java.sql.Connection;

/**
 * Implementation of ModuleAdminDbPersister over ModuleAdminDbMap.
 */
public class ModuleAdminDbPersisterImpl extends NewBaseDbPersister<ModuleAdmin> implements ModuleAdminDbPersister
{
  public void persist(ModuleAdmin target) throws ValidationException, PersistenceException
  {
    persist(target, null);
  }

  public void persist(ModuleAdmin target, Connection con) throws ValidationException, PersistenceException
  {
    super.doPersist(ModuleAdminDbMap.MAP, target, con);
  }

  public void deleteByModuleIdAndUserId(Id moduleId, Id userId) throws PersistenceException
  {
    deleteByModuleIdAndUserId(moduleId, userId, null);
  }

  public void deleteByModuleIdAndUserId(Id moduleId, Id userId, Connection con) throws PersistenceException
  {
    // The ModuleId and UserId criteria both go on one DeleteQuery, so only that user's link to
    // that module is targeted and the user's links to other modules stay.
    DeleteQuery query = new DeleteQuery(ModuleAdminDbMap.MAP);
    query.getCriteria().add(query.getCriteria().equal("ModuleId", moduleId));
    query.getCriteria().add(query.getCriteria().equal("UserId", userId));
    super.runQuery(query, con);
  }
}
