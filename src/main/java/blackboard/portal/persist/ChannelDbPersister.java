/*
 * Declares saving and deleting of channels by id, each with and without the caller's JDBC
 * Connection. Default yields the implementation, keyed by TYPE. Saving can fail validation
 * (ValidationException) as well as storage (PersistenceException), while deleting declares only
 * the latter.
 */
package blackboard.portal.persist;

import blackboard.data.ValidationException;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.portal.data.Channel;

import java.sql.Connection;

/**
 * DAO for saving and deleting channels.
 */
public interface ChannelDbPersister extends Persister
{
  String TYPE = "ChannelDbPersister";

  DbPersisterFactory<ChannelDbPersister> Default = DbPersisterFactory.newInstance(ChannelDbPersister.class, TYPE);

  void persist(Channel target) throws ValidationException, PersistenceException;

  void persist(Channel target, Connection con) throws ValidationException, PersistenceException;

  void deleteById(Id id) throws PersistenceException;

  void deleteById(Id id, Connection con) throws PersistenceException;
}
