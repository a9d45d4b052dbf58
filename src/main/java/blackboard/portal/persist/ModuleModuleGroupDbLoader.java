/*
 * Declares reads of the links between a module and its module groups, each offered with and
 * without a caller-supplied Connection; instances come from the Default factory registered under
 * TYPE.
 */
package blackboard.portal.persist;

import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.portal.data.ModuleModuleGroup;

import java.sql.Connection;
import java.util.List;

/**
 * DAO for reading the module groups a module is shown to.
 */
public interface ModuleModuleGroupDbLoader extends Loader
{
  String TYPE = "ModuleModuleGroupDbLoader";

  DbLoaderFactory<ModuleModuleGroupDbLoader> Default = DbLoaderFactory.newInstance(ModuleModuleGroupDbLoader.class, TYPE);

  /**
   * Returns every link row for the module as a list, so a module shown to several groups yields
   * several entries.
   */
  List<ModuleModuleGroup> loadByModuleId(Id moduleId) throws PersistenceException;

  List<ModuleModuleGroup> loadByModuleId(Id moduleId, Connection con) throws PersistenceException;

  /**
   * Looks up the single link for one module and group pair; KeyNotFoundException is declared for
   * the case where that pair has no row.
   */
  ModuleModuleGroup loadByModuleIdAndModuleGroupId(Id moduleId, Id moduleGroupId) throws KeyNotFoundException, PersistenceException;

  ModuleModuleGroup loadByModuleIdAndModuleGroupId(Id moduleId, Id moduleGroupId, Connection con) throws KeyNotFoundException, PersistenceException;
}
