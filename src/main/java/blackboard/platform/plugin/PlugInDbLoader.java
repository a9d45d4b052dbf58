/*
 * Persistence contract for loading PlugIn records: all plug-ins of a virtual installation, one
 * plug-in by id or by handle, and a check on disabled modules that have no module group. The
 * Default field hands out the implementation.
 */
package blackboard.platform.plugin;

import blackboard.persist.CachingLoader;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.vxi.data.VirtualInstallation;

import java.sql.Connection;
import java.util.List;

/**
 * 
 * @see blackboard.platform.plugin.PlugIn
 * 
 */
public interface PlugInDbLoader extends Loader, CachingLoader
{
  String TYPE = "PlugInDbLoader";
  /**
   * Obtains the implementation registered under the TYPE key.
   */
  DbLoaderFactory<PlugInDbLoader> Default = DbLoaderFactory.newInstance(PlugInDbLoader.class, TYPE);

  public List<PlugIn> loadAll(VirtualInstallation vi) throws PersistenceException;

  /**
   * The Connection overloads run on the database connection the caller passes in.
   */
  public PlugIn loadById(Id id, Connection c) throws KeyNotFoundException, PersistenceException;

  public boolean hasDisabledModulesWithNoModuleGroupAssociations(Id id) throws PersistenceException;

  public PlugIn loadByHandle(String handle, Connection connection) throws PersistenceException;
}
