package blackboard.persist;

import java.sql.Connection;
import java.util.List;

/**
 * A loader of identifiable objects by id, and of all of them.
 */
public interface LoadAllIdentifiableDbLoader<T> extends Loader
{
  /**
   * Every method here has an overload that takes the connection to use.
   */
  T loadById( Id id ) throws KeyNotFoundException, PersistenceException;

  T loadById( Id id, Connection con ) throws KeyNotFoundException, PersistenceException;

  List<T> loadAll() throws PersistenceException;

  List<T> loadAll( Connection con ) throws PersistenceException;
}
