/*
 * Serves LayoutFamily loads by id or by tab by delegating to the shared LayoutFamilyDAO.
 */
package blackboard.portal.persist.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.portal.data.LayoutFamily;
import blackboard.portal.persist.LayoutFamilyDbLoader;

public class LayoutFamilyDbLoaderImpl extends NewBaseDbLoader<LayoutFamily> implements LayoutFamilyDbLoader
{
  /**
   * Taken from LayoutFamilyDAO.get() when the loader is constructed, so every loader instance
   * shares the one memoized DAO.
   */
  private final LayoutFamilyDAO _layoutFamilyDAO = LayoutFamilyDAO.get();
  
  public LayoutFamily loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    return _layoutFamilyDAO.loadById(id);
  }

  public LayoutFamily loadByTabId(Id id) throws KeyNotFoundException, PersistenceException
  {
    return _layoutFamilyDAO.loadByTabId(id);
  }
}
