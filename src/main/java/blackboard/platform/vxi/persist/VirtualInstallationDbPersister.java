/*
 * Persister contract for virtual installations, with store and delete-by-Id operations, each also
 * offered in a form that uses a caller's Connection.
 */
package blackboard.platform.vxi.persist;

import blackboard.data.ValidationException;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.vxi.data.VirtualInstallation;

import java.sql.Connection;

/**
 * Stores and deletes virtual installations (table <code>bb_instance</code>).
 */
public interface VirtualInstallationDbPersister extends Persister
{
  /**
   * Declares ValidationException alongside PersistenceException, so callers handle both an invalid
   * installation and a storage failure.
   */
  void persist( VirtualInstallation virtualInstallation ) throws ValidationException, PersistenceException;

  void persist( VirtualInstallation virtualInstallation, Connection con ) throws ValidationException, PersistenceException;

  void deleteById( Id id ) throws KeyNotFoundException, PersistenceException;

  void deleteById( Id id, Connection con ) throws KeyNotFoundException, PersistenceException;
}
