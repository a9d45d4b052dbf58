/*
 * Write contract for saving one e-mail member of a materialized list. Its Default helper returns
 * the persister registered under TYPE.
 */
package blackboard.platform.listmanager.service;

import blackboard.data.ValidationException;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.platform.listmanager.EMailMLMember;

import java.sql.Connection;

public interface EMailMLMemberDbPersister extends Persister
{
  /**
   * Key under which the database persistence manager registers the implementation.
   */
  public static final String TYPE = "EMailMLMemberDbPersister";

  /**
   * Can raise a ValidationException as well as a PersistenceException.
   */
  void persist(EMailMLMember member, Connection con) throws ValidationException, PersistenceException;

  public static final class Default
  {
    public static EMailMLMemberDbPersister getInstance() throws PersistenceException
    {
      // Looked up on every call through the persister registry of the database persistence
      // manager.
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      return (EMailMLMemberDbPersister) pm.getPersister(TYPE);
    }
  }
}
