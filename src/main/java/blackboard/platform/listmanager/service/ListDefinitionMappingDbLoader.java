package blackboard.platform.listmanager.service;

import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.listmanager.ListDefinitionMapping;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;
import java.util.List;

/**
 * Loads the mappings of list definitions to the deployments that use them.
 */
public interface ListDefinitionMappingDbLoader extends Loader
{
  public static final String TYPE = "ListDefinitionMappingDbLoader";

  /**
   * @return true if a deployment that has not started yet uses the list definition.
   */
  boolean hasUnstartedDeployments(Id listDefId) throws PersistenceException;

  /**
   * Unlike hasUnstartedDeployments, this takes a Connection.
   */
  List<ListDefinitionMapping> loadByDeploymentId(Id deploymentId, Connection con) throws PersistenceException;

  public static final class Default
  {
    public static ListDefinitionMappingDbLoader getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // Looked up by TYPE on each call. If the registered loader has another type, the cast throws
      // ClassCastException.
      return (ListDefinitionMappingDbLoader) pm.getLoader(TYPE);
    }
  }
}
