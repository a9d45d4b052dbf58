package blackboard.portal.persist;

import blackboard.persist.CachingLoader;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.portal.data.ModuleGroup;

import java.sql.Connection;
import java.util.List;

/**
 * Caching loader for module groups. Each query has an overload that takes a caller-supplied
 * Connection. loadEveryoneModuleGroup returns the single group meant for everyone, and the methods
 * that load one group declare KeyNotFoundException for a missing match.
 */
public interface ModuleGroupDbLoader extends CachingLoader
{
  /**
   * Registration key used by the factory below.
   */
  public static final String TYPE = "ModuleGroupDbLoader";

  /**
   * Shared factory keyed by TYPE.
   */
  public static final DbLoaderFactory<ModuleGroupDbLoader> Default = DbLoaderFactory.newInstance(
      ModuleGroupDbLoader.class, TYPE);

  /**
   * Load the module group associated with the given id.
   *
   * @param id
   * @return
   * @throws PersistenceException
   * @throws KeyNotFoundException
   */
  public ModuleGroup loadById(Id id)
      throws KeyNotFoundException ,PersistenceException;

  /**
   * Load the module group associated with the given id using the given connection.
   *
   * @param id
   * @param connection
   * @return
   * @throws PersistenceException
   * @throws KeyNotFoundException
   */
  public ModuleGroup loadById(Id id, Connection connection)
      throws KeyNotFoundException ,PersistenceException;

  /**
   * Loads the module group associated with the given portal role id.
   *
   * @param portalRoleId
   * @return
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public ModuleGroup loadByPortalRoleId(Id portalRoleId)
      throws KeyNotFoundException ,PersistenceException;

  /**
   * Loads the module group associated with the given portal role id using the given connection.
   *
   * @param portalRoleId
   * @param connection
   * @return
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public ModuleGroup loadByPortalRoleId(Id portalRoleId, Connection connection)
      throws KeyNotFoundException ,PersistenceException;

  /**
   * Loads all the module groups associated with the given module id.
   *
   * @param moduleId
   * @return
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public List<ModuleGroup> loadByModuleId(Id moduleId)
      throws KeyNotFoundException ,PersistenceException;

  /**
   * Loads all the module groups associated with the given module id, using the given connection.
   *
   * @param moduleId
   * @param connection
   * @return
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public List<ModuleGroup> loadByModuleId(Id moduleId, Connection connection)
      throws KeyNotFoundException ,PersistenceException;

  /**
   * Load all module groups.
   *
   * @return
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public List<ModuleGroup> loadAll()
      throws KeyNotFoundException ,PersistenceException;

  /**
   * Load all the module groups using the given connection.
   *
   * @param connection
   * @return
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public List<ModuleGroup> loadAll(Connection connection)
      throws KeyNotFoundException ,PersistenceException;

  /**
   * Loads the module group for everyone.
   *
   * @return
   */
  public ModuleGroup loadEveryoneModuleGroup()
      throws KeyNotFoundException ,PersistenceException;
  
  /**
   * Loads the module group for everyone, using the given connection.
   *
   * @param connection
   * @return
   */
  public ModuleGroup loadEveryoneModuleGroup(Connection connection)
      throws KeyNotFoundException ,PersistenceException;
}
