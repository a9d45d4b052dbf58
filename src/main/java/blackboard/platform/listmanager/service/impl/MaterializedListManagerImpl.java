/*
 * Exposes loading, saving, deletion, dependency checks and recipient counts for materialized lists
 * by delegating to the default loader and persister. Each method looks up the instance when called
 * and passes the caller's Connection straight on. PersistenceException, and ValidationException in
 * persist, are wrapped in the unchecked ListManagementException, so callers handle one exception
 * type. getNumberOfRecipients is the one method that lets PersistenceException through.
 */
package blackboard.platform.listmanager.service.impl;

import blackboard.data.ValidationException;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.deployment.DeployableInstrument;
import blackboard.platform.listmanager.MaterializedList;
import blackboard.platform.listmanager.MaterializedListMemberCount;
import blackboard.platform.listmanager.service.ListManagementException;
import blackboard.platform.listmanager.service.MaterializedListDbLoader;
import blackboard.platform.listmanager.service.MaterializedListDbPersister;
import blackboard.platform.listmanager.service.MaterializedListManager;
import blackboard.platform.listmanager.service.MaterializedListSearch;

import java.sql.Connection;
import java.util.List;

public class MaterializedListManagerImpl implements MaterializedListManager
{
  public MaterializedList loadById(Id id, Connection conn)
  {
    try
    {
      MaterializedListDbLoader loader = MaterializedListDbLoader.Default.getInstance();
      MaterializedList list = loader.loadById(id, conn);
      return list;
    } catch (PersistenceException e) {
      throw new ListManagementException("Error loading Materialized List", e); }
  }

  public void deleteById(Id id, Connection conn)
  {
    try
    {
      MaterializedListDbPersister persister = MaterializedListDbPersister.Default.getInstance();
      persister.deleteById(id, conn);
    } catch (PersistenceException e) {
      throw new ListManagementException("Error deleting List Definition ID:" + id, e);
    }
  }

  public void persist(MaterializedList materializedList, Connection conn)
  {
    try {
      MaterializedListDbPersister persister = MaterializedListDbPersister.Default.getInstance();
      persister.persist(materializedList, conn);
    } catch (PersistenceException|ValidationException e) {
      throw new ListManagementException("Error persisting Materialized List", e); }
  }

  /**
   * Defaults to loading without recipient counts; in MaterializedListDbLoaderImpl that skips the
   * member count join.
   */
  public List<MaterializedList> loadByListDefinitionId(Id id, MaterializedListSearch search, Connection conn)
  {
    return loadByListDefinitionId(id, search, false, conn);
  }

  public List<MaterializedList> loadByListDefinitionId(Id id, MaterializedListSearch search, boolean withRecipientCount, Connection conn) {
    try {
      MaterializedListDbLoader loader = MaterializedListDbLoader.Default.getInstance();
      return loader.loadByListDefinitionId(id, search, withRecipientCount, conn);
    } catch (PersistenceException e) {
      throw new ListManagementException("Error loading Materialized List", e);
    }
  }

  /**
   * Returns null when no list has the name; in MaterializedListDbLoaderImpl, more than one match
   * raises ListManagementException.
   */
  public MaterializedList loadByName(Id listDefinitionId, String name, boolean withRecipientCount, Connection conn) {
    try {
      MaterializedListDbLoader loader = MaterializedListDbLoader.Default.getInstance();
      return loader.loadByName(listDefinitionId, name, withRecipientCount, conn);
    } catch (PersistenceException e) {
      throw new ListManagementException("Error loading Materialized List", e);
    }
  }

  public MaterializedListManager.MLDependencyType checkDependencies(Id mLId, Connection con)
  {
    try {
      MaterializedListDbLoader loader = MaterializedListDbLoader.Default.getInstance();

      return loader.checkDependencies(mLId, con);
    } catch (PersistenceException e) {
      throw new ListManagementException("Error loading Materialized List", e);
    }
  }

  /**
   * Declares PersistenceException instead of wrapping it, unlike the other methods.
   */
  public List<MaterializedListMemberCount> getNumberOfRecipients(List<Id> mLIdList, DeployableInstrument.DuplicationTolerance scrubbingLevel, DeployableInstrument.DeploymentOptions[] deploymentOptions)
    throws PersistenceException
  {
    MaterializedListDbLoader loader = MaterializedListDbLoader.Default.getInstance();

    return loader.getNumberOfRecipients(mLIdList, scrubbingLevel, deploymentOptions);
  }
}
