package blackboard.portal.persist;

import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.portal.data.PortalBranding;

import java.util.List;

/**
 * Plain Loader for portal branding, with no Connection overloads. safeLoadByVirtualHost differs
 * from loadByVirtualHost by falling back to the default branding, per its javadoc, yet it still
 * declares KeyNotFoundException. The virtual host here is a String, whereas
 * BrandAssociationDbLoader takes an Id.
 */
public interface PortalBrandingDbLoader extends Loader
{
  /**
   * Registration key used by the factory below.
   */
  public static final String TYPE = "PortalBrandingDbLoader";

  /**
   * Shared factory keyed by TYPE.
   */
  public static final DbLoaderFactory<PortalBrandingDbLoader> Default =
      DbLoaderFactory.newInstance(PortalBrandingDbLoader.class, TYPE);

  /**
   * Loads a PortalBranding object by a given name
   *
   * @param name
   * @return the PortalBranding with that name
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public PortalBranding loadByName(String name)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Loads a PortalBranding object by a given host
   *
   * @param virtualhost
   * @return the PortalBranding with that host
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public PortalBranding loadByVirtualHost(String virtualhost)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Loads a PortalBranding object by a given host
   *
   * @param virtualhost
   * @return the PortalBranding with that host or the default branding
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public PortalBranding safeLoadByVirtualHost(String virtualhost)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Loads a PortalBranding object by a given id
   *
   * @param id
   * @return the PortalBranding with that id
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public PortalBranding loadById(Id id)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Loads the default PortalBranding.
   *
   * @return the default PortalBranding
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public PortalBranding loadDefault()
      throws KeyNotFoundException, PersistenceException;

  /**
   * Loads all the PortalBranding objects
   *
   * @return a List of PortalBranding objects
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public List<PortalBranding> loadAll()
      throws KeyNotFoundException, PersistenceException;

  /**
   * Loads all the PortalBranding objects associated with a theme
   *
   * @param themeId
   * @return a List of PortalBranding objects
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public List<PortalBranding> loadByThemeId(Id themeId)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Loads all the PortalBranding objects associated with a color palette
   *
   * @param colorPaletteId
   * @return a List of PortalBranding objects
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public List<PortalBranding> loadByColorPaletteId(Id colorPaletteId)
      throws KeyNotFoundException, PersistenceException;
}
