package blackboard.persist;

import blackboard.platform.api.PublicAPI;

/**
 * Contains information reused by all components involved in a load or persist.
 */
@PublicAPI
public interface PersistenceContext {
  /**
   * For id mapping scenarios. Maps the original id to some new id. Returns the original id if no mapping is found.
   * 
   * @param id
   *          original id
   * @param container
   *          the container for the persisted object that has the specified id
   * @return mapped id
   */
  Id mapId(Id id, Container container);

  /**
   * For soft reference scenarios. Registers a reference which Blackboard will keep track of for the current load or persist only.
   * 
   * @param referrer
   *          the id of the object holding the reference
   * @param target
   *          the id being referenced
   */
  void registerReference(Id referrer, Id target);

  /**
   * Returns true if mapping exists for given id
   * 
   * @param id
   *          original id
   * @return true when mapping exists for original id
   */
  boolean hasMapping(Id id);
}
