/*
 * Implements PortalBrandingDbLoader by delegating to the shared PortalBrandingDAO, so caching,
 * ordering and upper-casing of virtual hosts all happen in the DAO. loadAll maps to the DAO's
 * loadAllBrands. loadById is the one method that wraps errors itself, because it calls the
 * inherited SimpleDAO loadById, not one of the DAO's checked helpers.
 */
package blackboard.portal.persist.impl;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.portal.data.PortalBranding;
import blackboard.portal.persist.PortalBrandingDbLoader;

import java.util.List;

public class PortalBrandingDbLoaderImpl
    extends NewBaseDbLoader<PortalBranding>
    implements PortalBrandingDbLoader
{
  /**
   * This is the singleton from PortalBrandingDAO.get(), the same instance
   * PortalBrandingDbPersisterImpl evicts after writes, so cached results seen here are cleared by
   * those writes.
   */
  private final PortalBrandingDAO _dao = PortalBrandingDAO.get();

  /*
   * (non-Javadoc)
   * @see blackboard.portal.persist.PortalBrandingDbLoader#loadDefault()
   */
  public final PortalBranding loadDefault() throws PersistenceException
  {
    return _dao.loadDefault();
  }

  /*
   * (non-Javadoc)
   * @see blackboard.portal.persist.PortalBrandingDbLoader#loadByName(java.lang.String)
   */
  public final PortalBranding loadByName(String name) throws PersistenceException
  {
    return _dao.loadByName(name);
  }

  /*
   * (non-Javadoc)
   * @see blackboard.portal.persist.PortalBrandingDbLoader#loadByVirtualHost(java.lang.String)
   */
  public final PortalBranding loadByVirtualHost(String vrtHost) throws PersistenceException
  {
    return _dao.loadByVirtualHost(vrtHost);
  }

  /*
   * (non-Javadoc)
   * @see blackboard.portal.persist.PortalBrandingDbLoader#safeLoadByVirtualHost(java.lang.String)
   */
  public final PortalBranding safeLoadByVirtualHost(String vrtHost) throws PersistenceException
  {
    // Falls back to the default branding when no row matches the host.
    return _dao.safeLoadByVirtualHost(vrtHost);
  }

  /*
   * (non-Javadoc)
   * @see blackboard.portal.persist.PortalBrandingDbLoader#loadById(blackboard.persist.Id)
   */
  public final PortalBranding loadById(Id id) throws PersistenceException
  {
    try
    {
      // The inherited loadById reports failure with the runtime exception, so it is converted here
      // to match the checked signature.
      return _dao.loadById(id);
    }
    catch (PersistenceRuntimeException e)
    {
      throw new PersistenceException(e);
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.portal.persist.PortalBrandingDbLoader#loadByColorPaletteId(blackboard.persist.Id)
   */
  public List<PortalBranding> loadByColorPaletteId(Id id) throws PersistenceException
  {
    return _dao.loadByColorPaletteId(id);
  }

  /*
   * (non-Javadoc)
   * @see blackboard.portal.persist.PortalBrandingDbLoader#loadByThemeId(blackboard.persist.Id)
   */
  public List<PortalBranding> loadByThemeId(Id id) throws PersistenceException
  {
    return _dao.loadByThemeId(id);
  }
  
  /*
   * (non-Javadoc)
   * @see blackboard.portal.persist.PortalBrandingDbLoader#loadAll()
   */
  public final List<PortalBranding> loadAll() throws PersistenceException
  {
    // The returned list is ordered by virtual host.
    return _dao.loadAllBrands();
  }
}
