package blackboard.platform.contentsystem.manager;

import blackboard.persist.PersistenceException;
import blackboard.platform.contentsystem.data.Resource;

import java.util.List;

/**
 * Searches content system resources.
 */
public interface SearchManager
{
  /**
   * Search for entries based on a criteria which is specific to the configured Search implementation.
   *
   * @param criteria The search criteria which is specific to the configured Search implementation.
   * @return The list of matching resources.
   *
   * @throws PersistenceException If anything goes wrong with persistence.
   */
  public List<Resource> search(String criteria)
      throws PersistenceException;

  /**
   * Search for entries based on a DASL criteria string.
   */
  public List<Resource> searchByDaslString(String daslCriteria)
      throws PersistenceException;
}
