/*
 * Saves and deletes recipient-list mappings on the caller's connection, and can set one send time
 * across all of a deployment's mappings; that update takes no connection. Default.getInstance
 * fetches the implementation by TYPE.
 */
package blackboard.platform.listmanager.service;

import blackboard.data.ValidationException;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.listmanager.RecipientListMapping;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;
import java.util.Calendar;

/**
 * Saves the mappings of recipient lists to deployments.
 */
public interface RecipientListMappingDbPersister extends Persister
{
  public static final String TYPE = "RecipientListMappingDbPersister";

  void persist(RecipientListMapping mapping, Connection con) throws ValidationException, PersistenceException;

  /**
   * Deletes one mapping by its own id, not by deployment.
   */
  void deleteById(Id id, Connection con) throws PersistenceException;

  /**
   * Set the send time of every mapping of the deployment.
   */
  void updateSendTimes(Id deploymentId, Calendar sendTime) throws PersistenceException;

  public static final class Default
  {
    public static RecipientListMappingDbPersister getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // The cast throws ClassCastException if something else is registered under TYPE.
      return (RecipientListMappingDbPersister) pm.getPersister(TYPE);
    }
  }
}
