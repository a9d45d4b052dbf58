/*
 * Declares saving and deleting entitlement definitions, each with and without a caller's JDBC
 * connection, and exposes the implementation through the Default factory.
 */
package blackboard.platform.security.persist;

import blackboard.data.ValidationException;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.security.Entitlement;

import java.sql.Connection;

/**
 * Saves and deletes entitlements.
 */
public interface EntitlementDbPersister extends Persister
{
  String TYPE = "EntitlementDbPersister";
  DbPersisterFactory<EntitlementDbPersister> Default = DbPersisterFactory.newInstance(EntitlementDbPersister.class, TYPE);

  void persist(Entitlement target) throws ValidationException, PersistenceException;

  /**
   * The Connection overload lets a caller run the save on a connection it already holds.
   */
  void persist(Entitlement target, Connection con) throws ValidationException, PersistenceException;

  void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

  void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;
}
