/*
 * Reads module groups from ModuleGroupDbMap.MAP by id, by portal role, by module, by the everyone
 * type, or all at once. Single-row reads go through the base loadObject and list reads through
 * loadList. The by-module read first fetches link rows from ModuleModuleGroupDbLoader and then
 * loads each group by id. Each method without a Connection forwards null to its overload.
 */
package blackboard.portal.persist.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.portal.data.ModuleGroup;
import blackboard.portal.data.ModuleModuleGroup;
import blackboard.portal.persist.ModuleGroupDbLoader;
import blackboard.portal.persist.ModuleModuleGroupDbLoader;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads module groups over ModuleGroupDbMap.
 */
public class ModuleGroupDbLoaderImpl extends NewBaseDbLoader<ModuleGroup> implements ModuleGroupDbLoader
{
  public ModuleGroup loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    return loadById(id, null);
  }

  public ModuleGroup loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(ModuleGroupDbMap.MAP);
    // Matches the mapped id, which is bound to column pk1.
    query.addWhere("id", id);
    return super.loadObject(query, con);
  }

  public ModuleGroup loadByPortalRoleId(Id portalRoleId) throws KeyNotFoundException, PersistenceException
  {
    return loadByPortalRoleId(portalRoleId, null);
  }

  public ModuleGroup loadByPortalRoleId(Id portalRoleId, Connection con) throws KeyNotFoundException,
      PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(ModuleGroupDbMap.MAP);
    // Finds the group tied to a portal role through column institution_roles_pk1, reading it as a
    // single object.
    query.addWhere("PortalRoleId", portalRoleId);
    return super.loadObject(query, con);
  }

  public List<ModuleGroup> loadByModuleId(Id moduleId) throws KeyNotFoundException, PersistenceException
  {
    return loadByModuleId(moduleId, null);
  }

  public List<ModuleGroup> loadByModuleId(Id moduleId, Connection con) throws KeyNotFoundException,
      PersistenceException
  {
    // One extra query runs per link row, all on the caller's connection: a module with three links
    // costs one link read plus three group reads. Groups appear in the order the links came back,
    // and a module with no links yields an empty list.
    List<ModuleGroup> groups = new ArrayList<ModuleGroup>();
    for (ModuleModuleGroup mmg : ModuleModuleGroupDbLoader.Default.getInstance().loadByModuleId(moduleId, con))
    {
      groups.add(loadById(mmg.getModuleGroupId(), con));
    }
    return groups;
  }

  public List<ModuleGroup> loadAll() throws KeyNotFoundException, PersistenceException
  {
    return loadAll(null);
  }

  public List<ModuleGroup> loadAll(Connection con) throws KeyNotFoundException, PersistenceException
  {
    return super.loadList(new SimpleSelectQuery(ModuleGroupDbMap.MAP), con);
  }

  public ModuleGroup loadEveryoneModuleGroup() throws KeyNotFoundException, PersistenceException
  {
    return loadEveryoneModuleGroup(null);
  }

  public ModuleGroup loadEveryoneModuleGroup(Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(ModuleGroupDbMap.MAP);
    // ModuleGroupDbMap stores EVERYONE as code "E", so this matches the row of that type, read as
    // a single object.
    query.addWhere("ModuleGroupType", ModuleGroup.Type.EVERYONE);
    return super.loadObject(query, con);
  }

  /**
   * Empty body: calling it has no effect.
   */
  public void refreshCache()
  {
  }

  public String getCacheFileName()
  {
    return null;
  }
}
