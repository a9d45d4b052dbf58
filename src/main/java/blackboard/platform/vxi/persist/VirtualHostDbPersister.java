/*
 * Persister contract for virtual hosts: persist stores one and deleteById removes one, each also
 * offered in a form that uses a caller's Connection.
 */
package blackboard.platform.vxi.persist;

import blackboard.data.ValidationException;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.vxi.data.VirtualHost;

import java.sql.Connection;

/**
 * Stores and deletes host names of virtual installations (table <code>bb_instance_host</code>).
 */
public interface VirtualHostDbPersister extends Persister
{
  void persist( VirtualHost virtualHost ) throws ValidationException, PersistenceException;

  void persist( VirtualHost virtualHost, Connection con ) throws ValidationException, PersistenceException;

  /**
   * Declares KeyNotFoundException, so deleting an id that has no row is an error the caller must
   * handle.
   */
  void deleteById( Id id ) throws KeyNotFoundException, PersistenceException;

  void deleteById( Id id, Connection con ) throws KeyNotFoundException, PersistenceException;
}
