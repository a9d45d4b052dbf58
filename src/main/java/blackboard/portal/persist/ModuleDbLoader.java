package blackboard.portal.persist;

import blackboard.base.BbList;
import blackboard.data.role.PortalRole;
import blackboard.persist.CachingLoader;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.module.CategorizedModuleBean;
import blackboard.portal.data.Module;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

/**
 * Caching loader for modules. Plain loads may be served from the cache. The heavy loads eager-load
 * related data and call getters directly, bypassing cache checks, so use them when stale cached
 * data is unacceptable. loadAll without a connection returns BbList, while the Connection overload
 * returns List. The Connection overload of heavyLoadByIdAndUser does not declare
 * KeyNotFoundException, unlike the overload without a connection. heavyLoadByListIds returns a Map
 * keyed by String rather than by Id. The javadocs describe the userId and layoutId arguments of
 * the addable-module loads as optional, narrowing the result when they are passed.
 */
public interface ModuleDbLoader extends CachingLoader
{
  /**
   * Registration key used by the factory below. Renaming it breaks lookup of the implementation.
   */
  public static final String TYPE = "ModuleDbLoader";

  /**
   * Shared factory keyed by TYPE. Obtain the loader here instead of constructing an
   * implementation.
   */
  public static final DbLoaderFactory<ModuleDbLoader> Default = DbLoaderFactory.newInstance(ModuleDbLoader.class,
      TYPE);

  /******************************************************************************************************
   *
   *                                        Basic Loads
   *
   *******************************************************************************************************/

  /**
   * Load the module associated with the given id
   *
   * @param id
   * @return
   * @throws PersistenceException
   * @throws KeyNotFoundException
   */
  public Module loadById(Id id)
      throws KeyNotFoundException ,PersistenceException;

  /**
   * Load the module specified by the given id, using the given connection
   *
   * @param id
   * @param connection
   * @return
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public Module loadById(Id id, Connection connection)
      throws KeyNotFoundException ,PersistenceException;

  /**
   * Load the module specified by the given id. Eager loads all connections and call getters methods directly (no cache
   * check gets).
   *
   * @param id
   * @return
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public Module heavyLoadById(Id id)
      throws KeyNotFoundException ,PersistenceException;

  /**
   * Load the module specified by the given id and using the given connection. Eager loads all connections and call
   * getters methods directly (no cache check gets).
   *
   * @param id
   * @param connection
   * @return
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public Module heavyLoadById(Id id, Connection connection)
      throws KeyNotFoundException ,PersistenceException;

  /**
   * Load the Module associated with the given id, that is visible in the viewer's control panel. Eager loads all
   * connections and call getters methods directly (no cache check gets).
   *
   * @param moduleId
   * @param userId
   * @return
   * @throws PersistenceException
   * @throws KeyNotFoundException
   */
  public Module heavyLoadByIdAndUser(Id moduleId, Id userId)
      throws KeyNotFoundException ,PersistenceException;

  /**
   * Load the Module associated with the given id, that is visible in the viewer's control panel. Eager loads all
   * connections and call getters methods directly (no cache check gets).
   *
   * @param moduleId
   * @param userId
   * @param connection
   * @return
   * @throws PersistenceException
   */
  public Module heavyLoadByIdAndUser(Id moduleId, Id userId, Connection connection)
      throws PersistenceException;

  /**
   * Load the Module associated with an ID and the Portal Roles.
   *
   * @param moduleId
   * @param portalRoleList
   * @return
   * @throws PersistenceException
   */
  public Module heavyLoadByIdAndPortalRoles(Id moduleId, List<PortalRole> portalRoleList)
      throws PersistenceException;

  /**
   * Load the Module associated with an ID and the Portal Roles. Connections are heavily loaded using the connection
   * provided.
   *
   * @param moduleId
   * @param portalRoleList
   * @param connection
   * @return
   * @throws PersistenceException
   */
  public Module heavyLoadByIdAndPortalRoles(Id moduleId, List<PortalRole> portalRoleList, Connection connection)
      throws PersistenceException;

  /**
   * Load all the modules associated with this plugin id. Eager loads all connections and call getters methods directly
   * (no cache check gets).
   *
   * @param pluginId
   * @param connection
   * @return
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public List<Module> loadHeavyByPluginId(Id pluginId, Connection connection)
      throws KeyNotFoundException ,PersistenceException;

  /**
   * Load the module associated with the given external reference string.
   *
   * @param extRef
   * @return
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public Module loadByExtRef(String extRef)
      throws KeyNotFoundException ,PersistenceException;

  /**
   * Load the module associated with the given external reference string.
   *
   * @param extRef
   * @param connection
   * @return
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public Module loadByExtRef(String extRef, Connection connection)
      throws KeyNotFoundException ,PersistenceException;

  /**
   * Returns a list of all modules.
   *
   * @return
   * @throws PersistenceException
   */
  public BbList<Module> loadAll()
      throws KeyNotFoundException ,PersistenceException;

  /**
   * Returns a list of all modules, using the given connection.
   *
   * @param connection
   * @return
   * @throws PersistenceException
   */
  public List<Module> loadAll(Connection connection)
      throws KeyNotFoundException ,PersistenceException;

  /**
   * Returns a list of all manageable modules
   *
   * @return
   * @throws PersistenceException
   * @throws KeyNotFoundException
   */
  public List<Module> loadAllManageable()
      throws KeyNotFoundException ,PersistenceException;

  /**
   * Returns a list of all manageable modules, using the given connection
   *
   * @param connection
   * @return
   * @throws PersistenceException
   * @throws KeyNotFoundException
   */
  public List<Module> loadAllManageable(Connection connection)
      throws KeyNotFoundException ,PersistenceException;

  /**
   * Returns all enabled modules.
   *
   * @return
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public List<Module> loadAllEnabled()
      throws KeyNotFoundException, PersistenceException;

  /**
   * Returns all enabled Module objects with populated DisplayCriteria or PortalRole objects.
   * 
   * @return
   * @throws PersistenceException
   */
  public List<Module> loadAllWithDisplayCriteria() 
    throws PersistenceException;

  /**
   * Returns all enabled Module objects with populated DisplayCriteria or PortalRole objects.
   * 
   * @param connection
   * @return
   * @throws PersistenceException
   */
  public List<Module> loadAllWithDisplayCriteria(Connection connection) 
    throws PersistenceException;
  
  /**
   * Returns all enabled modules, using the given connection.
   *
   * @param connection
   * @return
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public List<Module> loadAllEnabled(Connection connection)
      throws KeyNotFoundException ,PersistenceException;

  /**
   * Returns the addable modules for a user
   *
   * @param userId -
   *          if passed, will load the addable modules for this user
   * @param className
   * @return
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public List<CategorizedModuleBean> loadAllAddableForUser(Id userId, String className)
      throws KeyNotFoundException ,PersistenceException;

  /**
   * Returns the addable modules for a user
   *
   * @param userId -
   *          if passed, will load the addable modules for this user
   * @param className
   * @param connection
   * @return
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public List<CategorizedModuleBean> loadAllAddableForUser(Id userId, String className, Connection connection)
      throws KeyNotFoundException ,PersistenceException;

  /**
   * Loads all the Enabled modules available for the given user.
   *
   * @param userId
   * @return
   * @throws PersistenceException
   */
  public List<Module> loadAllForUser(Id userId)
      throws KeyNotFoundException ,PersistenceException;

  /**
   * Loads all the Enabled modules available for the given user heavily.
   *
   * @param userId
   * @return
   * @throws PersistenceException
   */
  public List<Module> heavyLoadAllForUser(Id userId)
      throws KeyNotFoundException ,PersistenceException;

  /**
   * Returns a list of modules that are addable by a user for a layout. Does not utilize the connection.
   *
   * @param layoutId - if passed, limits the display criteria for the given layout
   * @param className
   * @return
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public List<CategorizedModuleBean> loadAllUserAddableByLayoutId(Id layoutId, String className)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Returns a list of modules that are addable by a user for a layout. Utilizes the given connection.
   *
   * @param layoutId - if passed, limits the display criteria for the given layout
   * @param className
   * @param connection
   * @return
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public List<CategorizedModuleBean> loadAllUserAddableByLayoutId(Id layoutId, String className, Connection connection)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Loads all available modules for this system.
   *
   * @return
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public List<Module> heavyLoadAll()
      throws KeyNotFoundException ,PersistenceException;

  /**
   * Loads all available modules for this system using the given connection.
   *
   * @param connection
   * @return
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public List<Module> heavyLoadAll(Connection connection)
      throws KeyNotFoundException ,PersistenceException;

  /******************************************************************************************************
   *
   *                                        Display Logic
   *
   *******************************************************************************************************/

  /**
   * Returns unselected modules for a layout.
   *
   * @param layoutId -
   *          unselected modules displayed for this layout
   * @return
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public List<Module> loadUnselectedByLayoutId(Id layoutId)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Returns unselected modules for a layout, using the given connection.
   *
   * @param layoutId -
   *          unselected modules displayed for this layout
   * @param connection
   * @return
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public List<Module> loadUnselectedByLayoutId(Id layoutId, Connection connection)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Returns the default unselected modules for a layout.
   *
   * @param layoutId
   * @throws PersistenceException
   * @throws KeyNotFoundException
   */
  public List<Module> loadDefaultUnselectedByLayoutId(Id layoutId)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Returns the default unselected modules for a layout, using the given connection.
   *
   * @param layoutId
   * @param connection
   * @throws PersistenceException
   * @throws KeyNotFoundException
   */
  public List<Module> loadDefaultUnselectedByLayoutId(Id layoutId, Connection connection)
      throws KeyNotFoundException, PersistenceException;

  /******************************************************************************************************
   *
   *                                        Module Specific Loads
   *
   *******************************************************************************************************/

  /**
   * Load all the modules given the appropriate moduleType.
   *
   * @param moduleType
   * @return
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public List<Module> heavyLoadByModuleType(String moduleType)
      throws KeyNotFoundException ,PersistenceException;

  /**
   * Load all the modules given the appropriate moduleType, using the given connection
   *
   * @param moduleType
   * @param connection
   * @return
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public List<Module> heavyLoadByModuleType(String moduleType, Connection connection)
      throws KeyNotFoundException ,PersistenceException;

  /**
   * Load all the modules associated with the given id list. Eager loads all connections and call getters methods
   * directly (no cache check gets).
   * @param moduleIds
   * @return
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public Map<String, Module> heavyLoadByListIds(List<Id> moduleIds)
      throws KeyNotFoundException ,PersistenceException;

  /**
   * Load all the modules associated with the given id list using the connection.
   * @param moduleIds
   * @param connection
   * @return
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public Map<String, Module> heavyLoadByListIds(List<Id> moduleIds, Connection connection)
      throws KeyNotFoundException ,PersistenceException;

  /**
   * Loads all the Enabled modules available for the given user, layoutId & category.
   *
   * @param userId
   * @param layoutId
   * @param category
   * @return
   * @throws PersistenceException
   */
  public List<CategorizedModuleBean> loadAllAddableForUserByCategory(Id userId, Id layoutId, String category)
      throws PersistenceException;

  /**
   * @param userId The viewer id.
   * @param layoutId The layout id.
   * @param category The category which is to be searched.
   * @param connection The {@link Connection} to persistence.
   * @return The enabled modules available for the given user on the given layout in the given category.
   * @throws PersistenceException Indicates failure to load specified modules.
   */
  public List<CategorizedModuleBean> loadAllAddableForUserByCategory(Id userId, Id layoutId, String category, 
      Connection connection) throws PersistenceException;

  /**
   * Returns a list of modules that are addable by a user for a layout within a category. Does not utilize the
   * connection.
   *
   * @param layoutId
   *          The layout id.
   * @param categoryId
   *          The category id.
   * @param category
   *          The category to be searched.
   * @return
   * @throws PersistenceException
   */
  public List<CategorizedModuleBean> loadAllUserAddableByLayoutAndCategory(Id layoutId, Id categoryId, String category)
      throws PersistenceException;

  /**
   * Returns a list of modules that are addable by a user for a layout within a category. Utilizes the given connection.
   *
   * @param layoutId
   *          The layout id.
   * @param categoryId
   *          The category id.
   * @param category
   *          The category to be searched.
   * @param connection
   * @return
   * @throws PersistenceException
   */
  public List<CategorizedModuleBean> loadAllUserAddableByLayoutAndCategory(Id layoutId, Id categoryId, String category,
      Connection connection)
      throws PersistenceException;
}
