package blackboard.portal.persist;

import blackboard.persist.CachingLoader;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.portal.data.BrandAssociation;

import java.sql.Connection;
import java.util.List;

/**
 * Loader for brand associations. It extends CachingLoader, so results may come from a cache rather
 * than a fresh query. Every lookup except loadByHostNameWithNullRole comes in two overloads, one
 * taking a caller-supplied Connection and one without. Single-row loads declare
 * KeyNotFoundException for a missing match.
 */
public interface BrandAssociationDbLoader extends CachingLoader
{
  /**
   * Registration key passed to the factory below. Changing it breaks the lookup of the registered
   * implementation.
   */
  public static final String TYPE = "BrandAssociationDbLoader";

  /**
   * Shared factory keyed by TYPE. Callers should obtain the loader through this factory rather
   * than naming an implementation class.
   */
  public static final DbLoaderFactory<BrandAssociationDbLoader> Default =
      DbLoaderFactory.newInstance(BrandAssociationDbLoader.class, TYPE);

  /**
   * Loads the {@link BrandAssociation} with the provided virtualhost.
   *
   * @param virtualhost
   * @return The {@link BrandAssociation} that matches the virtualhost
   * @throws PersistenceException
   * @throws KeyNotFoundException
   */
  public BrandAssociation loadByVirtualHost(Id virtualhost)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Loads the {@link BrandAssociation} with the provided virtualhost.
   *
   * @param virtualhost
   * @param connection
   * @return The {@link BrandAssociation} that matches the virtualhost
   * @throws PersistenceException
   * @throws KeyNotFoundException
   */
  public BrandAssociation loadByVirtualHost(Id virtualhost, Connection connection)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Loads the {@link BrandAssociation} with the provided roleId.
   *
   * @param roleId
   * @return The {@link BrandAssociation} that matches the roleId
   * @throws PersistenceException
   * @throws KeyNotFoundException
   */
  public BrandAssociation loadByRoleId(Id roleId)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Loads the {@link BrandAssociation} with the provided roleId.
   *
   * @param roleId
   * @param connection
   * @return The {@link BrandAssociation} that matches the roleId
   * @throws PersistenceException
   * @throws KeyNotFoundException
   */
  public BrandAssociation loadByRoleId(Id roleId, Connection connection)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Loads the {@link BrandAssociation} with the provided hostName and roleId.
   *
   * @param hostName
   * @param roleId
   * @return The {@link BrandAssociation} that matches the hostname and roleId
   * @throws PersistenceException
   * @throws KeyNotFoundException
   */
  public BrandAssociation loadByHostAndRoleId(String hostName, Id roleId)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Loads the {@link BrandAssociation} with the provided hostName and roleId.
   *
   * @param hostName
   * @param roleId
   * @param connection
   * @return The {@link BrandAssociation} that matches the hostname and roleId
   * @throws PersistenceException
   * @throws KeyNotFoundException
   */
  public BrandAssociation loadByHostAndRoleId(String hostName, Id roleId, Connection connection)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Loads the {@link BrandAssociation} with the provided id.
   *
   * @param id
   * @return The {@link BrandAssociation}
   * @throws PersistenceException
   * @throws KeyNotFoundException
   */
  public BrandAssociation loadById(Id id)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Loads the {@link BrandAssociation} with the provided id.
   *
   * @param id
   * @param connection
   * @return The {@link BrandAssociation}
   * @throws PersistenceException
   * @throws KeyNotFoundException
   */
  public BrandAssociation loadById(Id id, Connection connection)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Loads all the {@link BrandAssociation}s
   *
   * @return A list of {@link BrandAssociation}
   * @throws PersistenceException
   * @throws KeyNotFoundException
   */
  public List<BrandAssociation> loadAll()
      throws KeyNotFoundException, PersistenceException;

  /**
   * Loads all the {@link BrandAssociation}s
   *
   * @param connection
   * @return A list of {@link BrandAssociation}
   * @throws PersistenceException
   * @throws KeyNotFoundException
   */
  public List<BrandAssociation> loadAll(Connection connection)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Loads all the {@link BrandAssociation}s, whose roleId is null, given the hostName.
   * 
   * @param hostName
   * @return A list of {@link BrandAssociation}
   * @throws PersistenceException
   */
  public List<BrandAssociation> loadByHostNameWithNullRole(String hostName)
      throws PersistenceException;

}
