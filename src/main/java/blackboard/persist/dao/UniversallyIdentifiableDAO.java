package blackboard.persist.dao;

import blackboard.data.UniversallyIdentifiable;
import blackboard.persist.KeyNotFoundException;

/**
 * Loading by uuid, kept apart from DAO so a type can support uuid lookup without the full DAO
 * contract.
 */
public interface UniversallyIdentifiableDAO<T extends UniversallyIdentifiable> {
  /**
   * Get an object from persistent storage based on its uuid
   * @param uuid
   * @return
   * @throws KeyNotFoundException
   */
  public abstract T loadByUuid(String uuid) throws KeyNotFoundException;

  /**
   * Check an object based on its uuid
   * @param uuid
   * @return
   */
  public abstract boolean existsWithUuid(String uuid);
}
