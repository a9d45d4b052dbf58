package blackboard.persist.dao;

import blackboard.data.Identifiable;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceConflictException;
import blackboard.persist.PersistenceRuntimeException;

import java.sql.Connection;
import java.util.List;

/**
 * Contract for storing and loading one kind of Identifiable; implementations bind to a connection
 * only through withConnection, which returns a separate DAO.
 */
public interface DAO<T extends Identifiable> {
  /**
   * Load an object from persistent storage
   *
   * @param id the id of the object to load
   * @return the object
   * @throws KeyNotFoundException if the object was not found
   * @throws PersistenceRuntimeException if the load of the object cannot happen
   *           for some reason beyond the control of the client calling the method
   */
  T loadById(Id id) throws KeyNotFoundException, PersistenceRuntimeException;

  /**
   * Load a list of objects by their ids
   *
   * @param ids List of IDs
   * @return List of objects
   * @throws PersistenceRuntimeException
   */
  List<T> loadByIds(List<Id> ids) throws PersistenceRuntimeException;

  /**
   * Load all objects from persistent storage
   *
   * @return list of objects loaded
   * @throws PersistenceRuntimeException if the load of any object cannot happen
   *           for some reason beyond the control of the client calling the method
   */
  List<T> loadAll() throws PersistenceRuntimeException;

  /**
   * Persist this object to storage. This should be a full save of all the data
   * in the object.
   *
   * @param object the object to save
   * @throws PersistenceRuntimeException on error during save
   */
  void persist(T object) throws PersistenceRuntimeException;

  /**
   * Delete an object from persistent storage
   *
   * @param id the id of the object to remove
   * @throws KeyNotFoundException if the key was not found
   * @throws PersistenceRuntimeException if the delete of the object cannot
   *           happen for some reason beyond the control of the client calling
   *           the method
   */
  void deleteById(Id id) throws KeyNotFoundException, PersistenceRuntimeException;

  /**
   * Whereas persist() is a full replacement, update may implement a subset of
   * the data in the object depending on the requirements
   *
   * If the DAO does not implement this method, throw an UnsupportedOperationException
   *
   * @param object Identifiable
   * @throws PersistenceConflictException If the Identifiable we are updating was modified
   * in the database since this instance was instantiated
   */
  default void update(T object) throws PersistenceConflictException {
    // Default for DAOs with no partial update, so callers must be ready for
    // UnsupportedOperationException rather than a silent no-op or a fallback to persist().
    throw new UnsupportedOperationException("Not implemented");
  }

  /**
   * Get a copy of this {@link DAO} with {@link Connection} as its {@link DataDirector}
   *
   * WARNING: Do not return 'this'.  {@link DAO#withConnection} should return a new {@link DAO}
   * to prevent mutating the original resource out from under the caller, which will cause
   * unexpected behavior and hard to debug issues.  Returning 'this' from {@link DAO#withConnection}
   * may cause a violation of the load-map-baseClass object pattern
   *
   * @param connection
   * @return
   */
  DAO<T> withConnection(Connection connection);
}
