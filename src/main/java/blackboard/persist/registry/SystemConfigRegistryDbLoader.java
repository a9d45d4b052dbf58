/*
 * Declares reads of host configuration records, either one by host name or all of them.
 */
package blackboard.persist.registry;

import blackboard.data.registry.SystemConfigRegistry;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

import java.util.List;

/**
 * Loads the configuration properties stored for application hosts.
 */
public interface SystemConfigRegistryDbLoader extends Loader
{
  String TYPE = "SystemConfigRegistryDbLoader";

  /**
   * Shared factory built from this interface and the TYPE name, through which callers obtain an
   * implementation.
   */
  DbLoaderFactory<SystemConfigRegistryDbLoader> Default =
      DbLoaderFactory.newInstance( SystemConfigRegistryDbLoader.class, TYPE );

  SystemConfigRegistry loadByHostName( String hostName ) throws KeyNotFoundException, PersistenceException;

  List<SystemConfigRegistry> loadAll() throws PersistenceException;
}
