/*
 * Declares the write side for content handler records: save a handler or delete one by id, each
 * either on its own or on a connection the caller passes in. Callers get an instance through the
 * shared Default factory, which is registered under the TYPE key.
 */
package blackboard.platform.plugin;

import blackboard.data.ValidationException;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import java.sql.Connection;

public interface ContentHandlerDbPersister extends Persister
{
  public static final String TYPE = "ContentHandlerDbPersister";
  public static final DbPersisterFactory<ContentHandlerDbPersister> Default = DbPersisterFactory.newInstance(ContentHandlerDbPersister.class, TYPE);

  public void persist(ContentHandler handler) throws PersistenceException, ValidationException;

  public void persist(ContentHandler handler, Connection connection) throws PersistenceException, ValidationException;

  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

  public void deleteById(Id id, Connection connection) throws KeyNotFoundException, PersistenceException;
}
