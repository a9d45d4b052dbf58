/*
 * Saves and deletes PortalBranding through the shared PortalBrandingDAO. After each write that
 * succeeds it evicts all of that DAO's cached results, so cacheable lookups in the loader see the
 * change. PersistenceRuntimeException from the DAO is rethrown as the checked
 * PersistenceException.
 */
package blackboard.portal.persist.impl;

import blackboard.data.ValidationException;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.portal.data.PortalBranding;
import blackboard.portal.persist.PortalBrandingDbPersister;

/**
 * Handles persisting (saving) Portal Branding changes.
 */
public class PortalBrandingDbPersisterImpl extends NewBaseDbPersister<PortalBranding>
    implements PortalBrandingDbPersister
{
  private final PortalBrandingDAO _dao = PortalBrandingDAO.get();

  /*
   * (non-Javadoc)
   * @see blackboard.persist.Persister#persist(blackboard.data.Validatable)
   */
  public void persist(PortalBranding target) throws ValidationException, PersistenceException
  {

    try
    {
      _dao.persist(target);
      // PortalBrandingDAO.get() returns the same instance as _dao, so this evicts the loader's
      // cache too. It runs only when persist succeeds; a failed persist leaves the cache as it
      // was.
      PortalBrandingDAO.get().evictAll();
    }
    catch (PersistenceRuntimeException e)
    {
      throw new PersistenceException(e);
    }
  }

  /*
   * (non-Javadoc)
   * @see blackboard.portal.persist.PortalBrandingDbPersister#deleteById(blackboard.persist.Id)
   */
  public void deleteById(Id id) throws PersistenceException
  {
    try
    {
      _dao.deleteById(id);
      // As with persist, eviction happens only after the delete succeeds.
      PortalBrandingDAO.get().evictAll();
    }
    catch (PersistenceRuntimeException e)
    {
      throw new PersistenceException(e);
    }
  }
}
