/*
 * Saves a layout family by handing it to LayoutFamilyDAO rather than through a db map.
 */
package blackboard.portal.persist.impl;

import blackboard.data.ValidationException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.portal.data.LayoutFamily;
import blackboard.portal.persist.LayoutFamilyDbPersister;

/**
 * Saves layout families through LayoutFamilyDAO.
 */
public class LayoutFamilyDbPersisterImpl extends NewBaseDbPersister<LayoutFamily> implements LayoutFamilyDbPersister
{
  public void persist(LayoutFamily layoutFamily) throws ValidationException, PersistenceException
  {
    // Calls LayoutFamilyDAO.get() on each save; the inherited doPersist is not used here.
    LayoutFamilyDAO.get().persist(layoutFamily);
  }
}
