/*
 * Loads the links between portal modules and module groups, selecting rows of
 * ModuleModuleGroupDbMap by module, or by module and group together. Each lookup has a form
 * without a connection that calls its counterpart with null. The counterpart builds a
 * SimpleSelectQuery and hands it to the base loader's loadList or loadObject.
 */
package blackboard.portal.persist.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.portal.data.ModuleModuleGroup;
import blackboard.portal.persist.ModuleModuleGroupDbLoader;

import java.sql.Connection;
import java.util.List;

/**
 * Implementation of ModuleModuleGroupDbLoader over ModuleModuleGroupDbMap.
 */
public class ModuleModuleGroupDbLoaderImpl extends NewBaseDbLoader<ModuleModuleGroup> implements ModuleModuleGroupDbLoader
{
  public List<ModuleModuleGroup> loadByModuleId(Id moduleId) throws PersistenceException
  {
    return loadByModuleId(moduleId, null);
  }

  public List<ModuleModuleGroup> loadByModuleId(Id moduleId, Connection con) throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(ModuleModuleGroupDbMap.MAP);
    // Filters on the module key only, so one call returns every group link of that module.
    query.addWhere("ModuleId", moduleId);
    return super.loadList(query, con);
  }

  public ModuleModuleGroup loadByModuleIdAndModuleGroupId(Id moduleId, Id moduleGroupId) throws KeyNotFoundException, PersistenceException
  {
    return loadByModuleIdAndModuleGroupId(moduleId, moduleGroupId, null);
  }

  public ModuleModuleGroup loadByModuleIdAndModuleGroupId(Id moduleId, Id moduleGroupId, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(ModuleModuleGroupDbMap.MAP);
    query.addWhere("ModuleId", moduleId);
    // Adding the group key narrows the query to the single link of this pair, which is why
    // loadObject is used rather than loadList.
    query.addWhere("ModuleGroupId", moduleGroupId);
    return super.loadObject(query, con);
  }
}
