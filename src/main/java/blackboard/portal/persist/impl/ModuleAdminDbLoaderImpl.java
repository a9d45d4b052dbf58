/*
 * Lists module administrator rows from ModuleAdminDbMap.MAP, filtered either by module or by user.
 * Each query is one SimpleSelectQuery with a single where term, run by the base loadList. Forms
 * without a connection pass null.
 */
package blackboard.portal.persist.impl;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.portal.data.ModuleAdmin;
import blackboard.portal.persist.ModuleAdminDbLoader;

import java.sql.Connection;
import java.util.List;

/**
 * Implementation of ModuleAdminDbLoader over ModuleAdminDbMap.
 */
public class ModuleAdminDbLoaderImpl extends NewBaseDbLoader<ModuleAdmin> implements ModuleAdminDbLoader
{
  public List<ModuleAdmin> loadByModuleId(Id moduleId) throws PersistenceException
  {
    return loadByModuleId(moduleId, null);
  }

  public List<ModuleAdmin> loadByModuleId(Id moduleId, Connection con) throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(ModuleAdminDbMap.MAP);
    // Returns every administrator link for the module, so several users may come back.
    query.addWhere("ModuleId", moduleId);
    return super.loadList(query, con);
  }

  public List<ModuleAdmin> loadByUserId(Id userId) throws PersistenceException
  {
    return loadByUserId(userId, null);
  }

  public List<ModuleAdmin> loadByUserId(Id userId, Connection con) throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(ModuleAdminDbMap.MAP);
    // The same table read from the other side: every link row whose users_pk1 matches this user.
    query.addWhere("UserId", userId);
    return super.loadList(query, con);
  }
}
