package blackboard.platform.module;

import blackboard.data.ValidationException;
import blackboard.data.navigation.Tab;
import blackboard.data.user.User;
import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.institutionalhierarchy.service.InstitutionalHierarchyException;
import blackboard.portal.data.Module;
import blackboard.portal.data.ModuleCategory;

import java.util.List;

/**
 * Interface ModuleManager
 *
 * This is the module manager interface which manages the creation and configuration of modules
 * and the persistence and retrieval of these modules and ModuleCategory objects.
 */
public interface ModuleManager
{
  /**
   * Saves or updates the module
   *
   * @param module
   *          Module object
   * @throws PersistenceException
   * @throws ValidationException
   */
  void saveModule(Module module) throws PersistenceException, ValidationException;
  
  /**
   * saves the update to both module and various attributes in the form of settings properties.
   *
   * @param moduleSettings
   *          the module and its settings
   * @throws  PersistenceException
   * @throws  ValidationException
   */
  @Transaction
  void saveModuleAndProperties(ModuleSettingsBean moduleSettings) throws PersistenceException, ValidationException;
  
  /**
   * Same as the two-argument form, but also applies the given lists of ids to add and remove, all
   * in one transaction.
   */
  @Transaction
  void saveModuleAndProperties(ModuleSettingsBean moduleSettings, List<Id> adds, List<Id> removes)
      throws PersistenceException, ValidationException, InstitutionalHierarchyException;

  /**
   * Loads the category object for a given module
   *
   * @param moduleId
   *          the module id for which to load the category
   * @return CategorizedModuleBean the module together with the category to which it belongs
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  CategorizedModuleBean loadModuleCategoryByModuleId(Id moduleId) throws KeyNotFoundException, PersistenceException;

  /**
   * Returns a list of all enabled modules
   *
   * @param lMembershipUserId
   *          the user id for which the loaded set should be limited
   * @return List the list of modules
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  List<CategorizedModuleBean> loadAllForUser(Id lMembershipUserId) throws KeyNotFoundException, PersistenceException;

  /**
   * Loads the list of enabled module categories
   *
   * @return List list of all enabled module categories
   */
  List<ModuleCategory> loadAllCategories();

  /**
   * Loads and returns a list of all of the modules from a tab
   * @param tab
   *          the Tab from which the modules are loaded
   * @param contextId
   *          the context id for which the modules should be made available
   * @param userId
   *          the user id for which the modules should be made available
   * @param tabViewId
   *          the view to load modules from
   * @return List the loaded list of modules
   * @throws PersistenceException
   *           if there is raised a db persistence exception
   */
  List<CategorizedModuleBean> loadModulesList(Tab tab, Id contextId, Id userId, String tabViewId)
      throws PersistenceException;

  /**
   * Same as the four-argument form, with results also limited by the given group id.
   */
  List<CategorizedModuleBean> loadModulesList(Tab tab, Id contextId, Id userId, Id groupId, String tabViewId)
      throws PersistenceException;
  
  /**
   * Returns a list containing the users who are administrators of the given module
   *
   * @param moduleId
   *          the module id for which to lookup the data
   * @return List list of the administrators of this module.
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  List<User> loadModuleAdmins(Id moduleId) throws KeyNotFoundException, PersistenceException;

  
  /**
   * add a module to a tab
   *
   * @param moduleName
   *          the name of the module to add
   * @param moduleDescription
   *          the description of the module
   * @param isAvailable
   *          if the new module should be available for viewing
   * @param tab
   *          the Tab within which the module will be added
   * @param userId
   *          the user adding the module
   * @param tabViewId
   *          the TabView which the new module should be added to.
   * @throws PersistenceException
   * @throws ValidationException
   */
  @Transaction
  void addModuleToTab(String moduleName, String moduleDescription, boolean isAvailable, Tab tab, int userId,
      int tabViewId) throws PersistenceException, ValidationException;
}
