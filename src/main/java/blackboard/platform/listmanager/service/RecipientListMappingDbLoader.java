/*
 * Reads, on the caller's connection, the mappings of recipient lists to a deployment, either all
 * of them or only the non-affiliation ones, and can load the mapped recipient lists themselves.
 * Default.getInstance resolves the implementation by TYPE.
 */
package blackboard.platform.listmanager.service;

import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.listmanager.RecipientList;
import blackboard.platform.listmanager.RecipientListMapping;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;
import java.util.List;

/**
 * Loads the mappings of recipient lists to deployments.
 */
public interface RecipientListMappingDbLoader extends Loader
{
  public static final String TYPE = "RecipientListMappingDbLoader";

  /**
   * Returns the mapping records; loadRecipientListsByDeploymentId returns the mapped lists
   * instead.
   */
  List<RecipientListMapping> loadMappingsByDeploymentId(Id deploymentId, Connection con) throws PersistenceException;

  /**
   * @return the mappings of the deployment other than those of lists made from its affiliations.
   */
  List<RecipientListMapping> loadNonAffiliationMappingsByDeploymentId(Id deploymentId, Connection con)
      throws PersistenceException;

  List<RecipientList> loadRecipientListsByDeploymentId(Id deploymentId, Connection con) throws PersistenceException;

  public static final class Default
  {
    public static RecipientListMappingDbLoader getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // Repeats the lookup on each call and casts the result to this interface.
      return (RecipientListMappingDbLoader) pm.getLoader(TYPE);
    }
  }
}
