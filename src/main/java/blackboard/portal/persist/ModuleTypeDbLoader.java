/*
 * Declares reads of module types by external reference, by id, by plug-in or all at once; as a
 * CachingLoader, its instances come from the Default factory under TYPE.
 */
package blackboard.portal.persist;

import blackboard.persist.CachingLoader;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.portal.data.ModuleType;

import java.sql.Connection;
import java.util.List;

/**
 * DAO for reading module types.
 */
public interface ModuleTypeDbLoader
extends CachingLoader
{
  String TYPE = "ModuleTypeDbLoader";

  DbLoaderFactory<ModuleTypeDbLoader> Default = DbLoaderFactory.newInstance(ModuleTypeDbLoader.class, TYPE);

  ModuleType loadByExtRef(String extRef) throws KeyNotFoundException, PersistenceException;

  ModuleType loadByExtRef(String extRef, Connection con) throws KeyNotFoundException, PersistenceException;

  ModuleType loadById(Id id) throws KeyNotFoundException, PersistenceException;

  ModuleType loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Plug-in lookups exist only in this connection-taking form, so callers must pass a Connection
   * argument.
   */
  List<ModuleType> loadByPluginId(Id pluginId, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Even the whole-table read declares KeyNotFoundException, so callers must handle it here too.
   */
  List<ModuleType> loadAll() throws KeyNotFoundException, PersistenceException;

  List<ModuleType> loadAll(Connection con) throws KeyNotFoundException, PersistenceException;


}
