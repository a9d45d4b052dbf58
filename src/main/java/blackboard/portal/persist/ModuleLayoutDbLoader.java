/*
 * Declares lookups of module layouts: by id, by module, by layout, by layout and module together,
 * and as the tab defaults for a list of portal roles. Default yields the implementation, keyed by
 * TYPE.
 */
package blackboard.portal.persist;

import blackboard.data.role.PortalRole;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.portal.data.ModuleLayout;

import java.sql.Connection;
import java.util.List;

/**
 * DAO for reading module layouts.
 */
public interface ModuleLayoutDbLoader
extends Loader
{
  String TYPE = "ModuleLayoutDbLoader";

  DbLoaderFactory<ModuleLayoutDbLoader> Default = DbLoaderFactory.newInstance(ModuleLayoutDbLoader.class, TYPE);

  /**
   * This lookup and loadByModuleId have no Connection form, unlike every other lookup in this
   * interface.
   */
  ModuleLayout loadById(Id id) throws KeyNotFoundException, PersistenceException;

  List<ModuleLayout> loadByModuleId(Id moduleId) throws KeyNotFoundException, PersistenceException;

  List<ModuleLayout> loadByLayoutId(Id id) throws KeyNotFoundException, PersistenceException;

  List<ModuleLayout> loadByLayoutId(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Takes the layout id first and the module id second; both are Id, so swapped arguments still
   * compile.
   */
  ModuleLayout loadByLayoutIdAndModuleId(Id layoutId, Id moduleId) throws KeyNotFoundException, PersistenceException;

  ModuleLayout loadByLayoutIdAndModuleId(Id layoutId, Id moduleId, Connection con) throws KeyNotFoundException, PersistenceException;

  List<ModuleLayout> loadDefaultByTabIdAndPortalRoles(Id tabId, List<PortalRole> roles) throws KeyNotFoundException, PersistenceException;

  List<ModuleLayout> loadDefaultByTabIdAndPortalRoles(Id tabId, List<PortalRole> roles, Connection con) throws KeyNotFoundException, PersistenceException;
}
