/*
 * Writes list definition records and their links to work contexts on a connection the caller
 * supplies; Default.getInstance resolves the implementation by TYPE through the database
 * persistence manager.
 */
package blackboard.platform.listmanager.service;

import blackboard.data.ValidationException;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.platform.listmanager.service.impl.ListDefRecord;

import java.sql.Connection;
import java.util.List;

public interface ListDefRecordDbPersister extends Persister
{
  public static final String TYPE = "ListDefRecordDbPersister";

  void persist(ListDefRecord listDefRecord, Connection con) throws ValidationException, PersistenceException;

  void deleteById(Id id, Connection con) throws PersistenceException;

  /**
   * Maps a definition to several work contexts in one call; removeWorkContextMapping takes the
   * same arguments to undo it.
   */
  void addWorkContextMapping(Id listDefinitionId, List<Id> workContextIds, Connection con)
      throws ValidationException, PersistenceException;

  void removeWorkContextMapping(Id listDefinitionId, List<Id> workContextIds, Connection con)
      throws ValidationException, PersistenceException;

  public static final class Default
  {
    public static ListDefRecordDbPersister getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // The persister is looked up again on every call, because nothing here caches it.
      return (ListDefRecordDbPersister) pm.getPersister(TYPE);
    }
  }
}
