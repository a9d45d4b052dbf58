/*
 * Declares reads of module administrator records, either all records for one module or all records
 * for one user, each with and without the caller's JDBC Connection. Only PersistenceException is
 * declared, not KeyNotFoundException. Default yields the implementation, keyed by TYPE.
 */
package blackboard.portal.persist;

import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.portal.data.ModuleAdmin;

import java.sql.Connection;
import java.util.List;

/**
 * DAO for reading module administrators.
 */
public interface ModuleAdminDbLoader extends Loader
{
  String TYPE = "ModuleAdminDbLoader";

  DbLoaderFactory<ModuleAdminDbLoader> Default = DbLoaderFactory.newInstance(ModuleAdminDbLoader.class, TYPE);

  List<ModuleAdmin> loadByModuleId(Id moduleId) throws PersistenceException;

  List<ModuleAdmin> loadByModuleId(Id moduleId, Connection con) throws PersistenceException;

  List<ModuleAdmin> loadByUserId(Id userId) throws PersistenceException;

  List<ModuleAdmin> loadByUserId(Id userId, Connection con) throws PersistenceException;
}
